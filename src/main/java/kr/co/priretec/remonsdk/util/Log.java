/*
 * A process-wide logger that forwards to android.util.Log and can also append to a text file on
 * external storage. Both outputs are off until setEnable(true). The file copy additionally needs
 * setFileLog(true). Each level method runs the same gate: return if disabled, optionally append
 * "tag : … msg : …" to the file, then log to logcat at its level.
 */
package kr.co.priretec.remonsdk.util;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

public class Log {

	private static Log instance;

	/**
	 * Off by default, so every level method returns immediately until setEnable(true) is called.
	 */
	private boolean enabled = false;

	private boolean fileLog = false;

	/**
	 * Resolved once when the singleton is built, under a remon folder of the external storage
	 * root.
	 */
	private final String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/remon/log.txt";

	/**
	 * Lazily creates the single instance on first use. Settings persist on that instance for the
	 * process lifetime.
	 */
	public static Log getInstance() {
		if (instance == null) {
			instance = new Log();
		}

		return instance;
	}

	public void d(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (fileLog) {
			writeFile("tag : " + tag + " msg : " + msg);
		}

		android.util.Log.d(tag, msg);
	}

	public void e(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (fileLog) {
			writeFile("tag : " + tag + " msg : " + msg);
		}

		android.util.Log.e(tag, msg);
	}

	public void i(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (fileLog) {
			writeFile("tag : " + tag + " msg : " + msg);
		}

		android.util.Log.i(tag, msg);
	}

	public void v(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (fileLog) {
			writeFile("tag : " + tag + " msg : " + msg);
		}

		android.util.Log.v(tag, msg);
	}

	public void w(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (fileLog) {
			writeFile("tag : " + tag + " msg : " + msg);
		}

		android.util.Log.w(tag, msg);
	}

	/**
	 * Creates the file if absent and appends one line per call. Any failure, such as a missing
	 * remon directory or no storage access, silently drops the line.
	 */
	private void writeFile(String msg) {
		String filePath = logFilePath;
		File f = new File(filePath);

		try {
			if (!f.exists()) {
				f.createNewFile();
			}

			RandomAccessFile raf = new RandomAccessFile(filePath, "rw");

			if (raf != null) {
				try {
					raf.seek(raf.length());
					// Each entry starts with CRLF and a timestamp in the locale's default
					// SimpleDateFormat pattern. writeBytes keeps only the low byte of each char.
					raf.writeBytes("\r\n"+ new SimpleDateFormat().format(System.currentTimeMillis()) + " : " + msg);
				} finally {
					raf.close();
				}
			}
		} catch(Exception e) {

		}
	}

	public boolean isEnable() {
		return enabled;
	}

	public void setEnable(boolean enable) {
		this.enabled = enable;
	}
	
	public boolean isFileLog() {
		return fileLog;
	}

	public void setFileLog(boolean fileLog) {
		this.fileLog = fileLog;
	}
}
