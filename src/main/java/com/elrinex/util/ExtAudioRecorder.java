package com.elrinex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 录音到文件: 压缩时用MediaRecorder写AMR, 不压缩时用AudioRecord写WAV(8kHz单声道16位)
 */
public class ExtAudioRecorder {

	private static final String TAG = "ExtAudioRecorder";
	private static final int SAMPLE_RATE = 8000;

	private final boolean compressed;
	private String filePath;
	private MediaRecorder mediaRecorder;
	private AudioRecord audioRecord;
	private Thread writer;
	private volatile boolean recording = false;

	private ExtAudioRecorder(boolean compressed) {
		this.compressed = compressed;
	}

	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder(recordingCompressed);
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	public void start() {
		if (recording) {
			return;
		}
		new File(filePath).getParentFile().mkdirs();
		try {
			if (compressed) {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(filePath);
				mediaRecorder.prepare();
				mediaRecorder.start();
			} else {
				final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				final FileOutputStream out = new FileOutputStream(filePath);
				out.write(new byte[44]); // WAV头, 停止时补写
				audioRecord.startRecording();
				writer = new Thread() {
					@Override
					public void run() {
						byte[] buf = new byte[bufferSize];
						try {
							while (recording) {
								int n = audioRecord.read(buf, 0, buf.length);
								if (n > 0) {
									out.write(buf, 0, n);
								}
							}
							out.close();
						} catch (IOException e) {
							Log.e(TAG, "write failed", e);
						}
					}
				};
			}
			recording = true;
			if (writer != null) {
				writer.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "start failed", e);
			releaseRecorders();
		}
	}

	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		try {
			if (compressed) {
				mediaRecorder.stop();
			} else {
				audioRecord.stop();
				writer.join();
				writeWavHeader();
			}
		} catch (Exception e) {
			Log.e(TAG, "stop failed", e);
		}
		releaseRecorders();
	}

	private void releaseRecorders() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		writer = null;
	}

	private void writeWavHeader() throws IOException {
		RandomAccessFile f = new RandomAccessFile(filePath, "rw");
		int dataLen = (int) f.length() - 44;
		f.seek(0);
		f.writeBytes("RIFF");
		f.writeInt(Integer.reverseBytes(36 + dataLen));
		f.writeBytes("WAVEfmt ");
		f.writeInt(Integer.reverseBytes(16));
		f.writeShort(Short.reverseBytes((short) 1)); // PCM
		f.writeShort(Short.reverseBytes((short) 1)); // mono
		f.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		f.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
		f.writeShort(Short.reverseBytes((short) 2));
		f.writeShort(Short.reverseBytes((short) 16));
		f.writeBytes("data");
		f.writeInt(Integer.reverseBytes(dataLen));
		f.close();
	}
}
