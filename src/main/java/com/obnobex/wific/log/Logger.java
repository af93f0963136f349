/*
 * Appends timestamped text lines to a log file on external storage and mirrors them to logcat, but
 * only while the static enabled flag is set. getLog creates the single Logger lazily and fixes its
 * log file once, named with the current day's date, so every later line goes to that same file for
 * the life of the process. log and logException check the flag before asking for the instance, so
 * while logging is off they create no directory or file.
 */
package com.obnobex.wific.log;

import android.os.Environment;
import android.util.Log;

import com.obnobex.wific.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	private static final boolean LOG_DEBUG = true;

	public static final long SEND_LOG_IN_LAST_N_DAY = 3; // days
	public static final boolean INCLUDE_ONLY_LAST_LOG_FILE = true;
	public static final boolean INCLUDE_AUTH = false;
	public static final boolean INCLUDE_RESPONSE_JSON = true;

	public static final boolean FORCE_LOG_EXCEPTION = false;
	public static final boolean ENABLE_DEFAULT = false;
	/**
	 * Starts false through ENABLE_DEFAULT, so setEnabled(true) must run before log or logException
	 * write anything.
	 */
	private static boolean bIsEnabled = ENABLE_DEFAULT;

	private static Logger instance;
	private File logFile;

	private Logger() {
		super();
	}

	public static synchronized Logger getLog() {
		if (instance == null) {
			instance = new Logger();
			instance.createLogFile();
		}
		return instance;
	}

	public File getLogDir() {
		return new File(Environment.getExternalStorageDirectory() + Constants.LOG_DIR);
	}

	public static boolean isEnabled() {
		return bIsEnabled;
	}

	public static void setEnabled(boolean bEnable) {
		bIsEnabled = bEnable;
		// The flag changes before this call, so enabling writes "Logging enabled." while disabling
		// writes nothing.
		Logger.log(bIsEnabled ? "Logging enabled." : "Logging disabled.");
	}

	public static void log(String text) {
		if (isEnabled()) {
			getLog().appendToLog(text);
		}
	}

	public static void logException(String stacktrace) {
		if (isEnabled()) {
			getLog().appendToLog("UncaughtException!\n" + stacktrace);
		}
	}

	private void createLogFile() {
		File logDir = getLogDir();
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		// The format gets an empty string and a date-only stamp (yyyy_MM_dd pattern) as its
		// arguments; the name is built only once, so a process that runs past midnight keeps the
		// earlier day's file.
		String logFileName = logDir + "/" + String.format(Locale.US, Constants.LOG_FILE, "",
				getTimeStamp(true));
		logFile = new File(logFileName);
		if (!logFile.exists()) {
			try {
				// A failure is only printed; logFile stays set and appendToLog still tries to open
				// it later.
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new formatter in the default locale on each call; true gives the file-name date, false the
	 * per-line date and time.
	 */
	private String getTimeStamp(boolean bDateOnly) {
		SimpleDateFormat format = null;
		if (bDateOnly) {
			format = new SimpleDateFormat("yyyy_MM_dd");
		} else {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return format.format(new Date());
	}

	private void appendToLog(String text) {
		if (logFile != null) {
			if (LOG_DEBUG) {
				Log.d(Constants.TAG, text);
			}
			BufferedWriter buf = null;
			try {
				// BufferedWriter for performance, true to set append to file
				// flag
				buf = new BufferedWriter(new FileWriter(logFile, true));
				// Each entry is a line break, then "timestamp : text", then another line break;
				// closing the writer in finally also flushes it.
				buf.append("\n");
				buf.append(getTimeStamp(false));
				buf.append(" : ");
				buf.append(text);
				buf.append("\n");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
