package com.elrinex.util;

/**
 * 录音辅助
 */
public class RecordHelper {

	/**
	 * 停止录音并释放录音设备; 没在录音时什么也不做
	 */
	public static void stopRecord(ExtAudioRecorder recorder) {
		recorder.stop();
	}
}
