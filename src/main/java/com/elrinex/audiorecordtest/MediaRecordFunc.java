/*
 * Records microphone audio as AMR narrow-band into one fixed file through a lazily created shared
 * instance. startRecordAndFile and stopRecordAndFile must alternate, and the isRecord flag turns a
 * repeated start or stop into a no-op. Each new recording deletes the previous file, so only the
 * latest take exists on disk.
 */
package com.elrinex.audiorecordtest;

import java.io.File;

import android.media.MediaRecorder;
import android.util.Log;

import com.elrinex.util.Const;

/**
 * 录音(AMR), 写到 Const.CATCH_DIRECTORY + "FinalAudio.amr"
 */
public class MediaRecordFunc {

	private static final String TAG = "MediaRecordFunc";
	private static MediaRecordFunc mInstance;
	private MediaRecorder mMediaRecorder;
	private boolean isRecord = false;

	private MediaRecordFunc() {
	}

	public synchronized static MediaRecordFunc getInstance() {
		if (mInstance == null) {
			mInstance = new MediaRecordFunc();
		}
		return mInstance;
	}

	private static String getAMRFilePath() {
		return Const.CATCH_DIRECTORY + "FinalAudio.amr";
	}

	public void startRecordAndFile() {
		if (isRecord) {
			return;
		}
		File file = new File(getAMRFilePath());
		file.getParentFile().mkdirs();
		// Deleting first means a failed start never leaves the previous take behind under the same
		// name.
		file.delete();
		mMediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs source, format, encoder and output set in this order before
			// prepare and start.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(file.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			isRecord = true;
		} catch (Exception e) {
			Log.e(TAG, "start record failed", e);
			// After a failure isRecord stays false and the recorder is gone, so the next start
			// simply tries again.
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	public void stopRecordAndFile() {
		if (!isRecord) {
			return;
		}
		// Cleared before stop, so even if stop throws, the recorder is still released and a new
		// start is allowed.
		isRecord = false;
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start: nothing was recorded
			Log.e(TAG, "stop record failed", e);
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
	}
}
