/*
 * Static logger that writes each message to Android logcat under a configurable tag and, when file
 * logging is on, also appends it to a timestamped text file in a "logs" folder. The file path
 * exists only after init or setLogToFileEnabled runs with a Context; while logFile is null, file
 * writes are skipped. Each write opens the file in append mode and closes it again, so no writer
 * is held between calls. prepareExternalLogFile copies the current file to log.log in the external
 * cache directory, and deleteLogFiles removes that copy.
 */
package cz.dornetix.tools;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

	private static String LOG_TAG = "DORNETIX";

	public static boolean LOG_TO_CONSOLE = true;
	public static boolean LOG_TO_FILE = false;
	public static final boolean ENABLED = false;

	private static File logFile;
	private static File externalLogFile;

	public static File getLogFile() {
		return logFile;
	}

	public static void init(String tag, boolean logToConsole, boolean logToFile, boolean useExternal, Context context) {
		LOG_TAG = tag;
		LOG_TO_CONSOLE = logToConsole;
		LOG_TO_FILE = logToFile;
		setLogToFileEnabled(logToFile, useExternal, context);
	}

	public static void setLogToFileEnabled(boolean enabled, boolean useExternal, Context context) {
		LOG_TO_FILE = enabled;
		if (LOG_TO_FILE) {
			try {
				// The internal files folder is the default; the external files folder replaces it
				// only when useExternal is set, Tools.isMemoryCard() is true and
				// getExternalFilesDir returns a directory.
				File folderLogs = new File(context.getFilesDir().getAbsolutePath() + File.separator + "logs");
				if (useExternal && Tools.isMemoryCard()) {
					File dir = context.getExternalFilesDir(null);
					if (dir != null) {
						folderLogs = new File(dir.getAbsolutePath() + File.separator + "logs");
					}
				}
				if (!folderLogs.exists()) {
					// mkdir creates only the last path level, and on failure the method returns
					// before logFile is assigned.
					if (!folderLogs.mkdir()) {
						return;
					}
				}
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// Only the space is replaced, so the name becomes log_<date>_<time>.txt with the
				// colons of the time kept.
				logFile = new File(folderLogs, "log_" + sdf.format(new Date()).replace(" ", "_") + ".txt");
				externalLogFile = new File(context.getExternalCacheDir(), "log.log");
				// createNewFile returns false if a file with that name already exists, as when two
				// calls fall in the same second; the date header is then skipped and later writes
				// append to the existing file.
				if (logFile.createNewFile()) {
					try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, false))) {
						fw.append(new Date().toString());
						fw.newLine();
					}
				}
				print("Created log file: " + logFile + ", external: " + externalLogFile);
			} catch (Exception e) {
				// Any failure clears logFile, so later writes skip the file even though
				// LOG_TO_FILE stays true.
				logFile = null;
				android.util.Log.d(LOG_TAG, e.toString());
			}
		} else {
			logFile = null;
		}
	}

	public static void print(String message) {
		// A plain print goes out at debug level.
		Log.d(message);
	}

	public static void print(Exception e) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.e(LOG_TAG, "ERROR: ", e);
		}
		if (LOG_TO_FILE && logFile != null) {
			try {
				StringWriter errors = new StringWriter();
				// The stack trace is written into a string first so it can be appended to the file
				// as text.
				e.printStackTrace(new PrintWriter(errors));
				String exception = errors.toString();
				try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
					fw.append(exception);
					fw.newLine();
				}
			} catch (Exception ee) {
				android.util.Log.d(LOG_TAG, ee.toString());
			}
		}
	}

	public static void print(String message, Exception e) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.e(LOG_TAG, message, e);
		}
		if (LOG_TO_FILE && logFile != null) {
			try {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String exception = errors.toString();
				try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
					// The message is followed directly by the trace, with no separator between
					// them.
					fw.append(message);
					fw.append(exception);
					fw.newLine();
				}
			} catch (Exception ee) {
				android.util.Log.d(LOG_TAG, ee.toString());
			}
		}
	}

	public static void e(String message) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.e(LOG_TAG, message);
		}
		if (LOG_TO_FILE && logFile != null) {
			// Passing true to FileWriter appends, and try-with-resources closes the file after
			// each line.
			try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
				fw.append(message);
				fw.newLine();
			} catch (Exception e) {
				android.util.Log.d(LOG_TAG, e.toString());
			}
		}
	}

	public static void i(String message) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.i(LOG_TAG, message);
		}
		if (LOG_TO_FILE && logFile != null) {
			try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
				fw.append(message);
				fw.newLine();
			} catch (Exception e) {
				android.util.Log.d(LOG_TAG, e.toString());
			}
		}
	}

	public static void d(String message) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.d(LOG_TAG, message);
		}
		if (LOG_TO_FILE && logFile != null) {
			try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
				fw.append(message);
				fw.newLine();
			} catch (Exception e) {
				android.util.Log.d(LOG_TAG, e.toString());
			}
		}
	}

	public static void v(String message) {
		if (LOG_TO_CONSOLE) {
			android.util.Log.v(LOG_TAG, message);
		}
		if (LOG_TO_FILE && logFile != null) {
			try (BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true))) {
				fw.append(message);
				fw.newLine();
			} catch (Exception e) {
				android.util.Log.d(LOG_TAG, e.toString());
			}
		}
	}

	public static File prepareExternalLogFile() {
		try {
			// Returns null when file logging was never set up or the copy throws.
			if (logFile != null && externalLogFile != null) {
				Tools.copyFile(logFile, externalLogFile);
				return externalLogFile;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static void deleteLogFiles() {
		if (externalLogFile != null) {
			// Only the external copy is deleted; the log files in the logs folder are left in
			// place.
			externalLogFile.delete();
		}
	}

}
