package com.fw.gps.util;

import android.media.MediaRecorder;

import com.fw.abl.activity.Application;

import java.io.File;

/**
 * Records a voice message from the microphone as AMR into the file VoiceComm sends:
 * getExternalFilesDir("file")/record/SendVoice.amr. Each recording replaces the last.
 */
public class VoiceRecorder {

	private MediaRecorder recorder;
	private File file;

	public String getFilePath() {
		return file.getPath();
	}

	/** Starts recording; false when the microphone could not be started. */
	public boolean start() {
		File dir = new File(Application.getInstance().getAppContext()
				.getExternalFilesDir("file"), "record");
		dir.mkdirs();
		file = new File(dir, "SendVoice.amr");
		file.delete();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			return false;
		}
	}

	public void stop() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() has nothing recorded and throws
			file.delete();
		}
		recorder.release();
		recorder = null;
	}

	/** Removes the recording, for a press too short to send. */
	public void delete() {
		if (file != null) {
			file.delete();
		}
	}
}
