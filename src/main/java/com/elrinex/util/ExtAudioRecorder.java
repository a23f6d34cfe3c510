/*
 * Each getInstanse call returns a new, field-less instance through the private constructor.
 */
package com.elrinex.util;

/**
 * 录音器: 会话页只取得实例, 录音由MediaRecordFunc完成
 */
public class ExtAudioRecorder {

	private ExtAudioRecorder() {
	}

	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}
}
