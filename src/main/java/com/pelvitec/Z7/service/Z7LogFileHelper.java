package com.pelvitec.Z7.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods to manage the log files of Z7 engine
 * 
 */
public class Z7LogFileHelper {
	public static final String TAG = "Z7LogFileHelper";

	private static final FileFilter COMPRESSED_LOG_FILES_FILTER = new CompressedLogfileFilter();
	private static final String COMPRESSED_LOG_DATEFORMAT = "yyyy-MM-dd_kk-mm-ss";
	private static final String COMPRESSED_LOG_PREFIX = "z7-android-logs-";
	private static final String COMPRESSED_LOG_POSTFIX = ".zip";
	private static final String DUMP_STATE_FILE_NAME = "dumpstate.log";

	public static final int MAX_KEEP_DAYS_EXTERNAL = 5;
	public static final int MAX_KEEP_DAYS_INTERNAL = 3;
	public static final long MAX_TOTAL_SIZE_EXTERNAL = 15 * 1024 * 1024l; // 15 Mb
	public static final long MAX_TOTAL_SIZE_INTERNAL = 5 * 1024 * 1024l; // 5
																			// Mb

	private Context mContext;

	private final String m_brandedLogDir;

	/**
	 * Construct Z7LogFile helper
	 * 
	 * @param context
	 *            Context to operate on
	 * @param brandedLogDir
	 *            Branded directory to use as a destination for all logs, can
	 *            be null
	 */
	public Z7LogFileHelper(Context context, String brandedLogDir) {
		mContext = context;
		m_brandedLogDir = brandedLogDir;
	}

	/**
	 * Compresses the logs and deletes older ones.
	 */
	public void rollLogs() {
		compressLogs();
		cleanupOldLogs();
	}

	/**
	 * Compresses the local log files to a directory and resets the log file
	 * handler.
	 * 
	 * @return Absolute path of the resulting compressed file
	 */
	public String compressLogs() {
		return compressLogs(null);
	}

	/**
	 * Compresses the local log files to a directory and resets the log file
	 * handler.
	 * 
	 * @param path
	 *            Target directory
	 * @return Absolute path of the resulting compressed file
	 */
	public String compressLogs(File path) {
		String retValue = null;
		int logLevel = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(mContext)
				.getInt("list_log_level", 4);
		// a log level of 0 means logging is disabled
		if (logLevel != 0) {
			if (path == null) {
				path = this.getLogsDir();
			}
			File outputFile = new File(path, getLogZipName());
			try {
				compressLogsInternal(outputFile);
				if (!outputFile.exists()) {
					outputFile = mContext.getFileStreamPath(outputFile.getName());
				}
				makeOwnerAccessible(outputFile);
				Z7Logger.resetLogFileHandler(logLevel);
				retValue = outputFile.getAbsolutePath();
			} catch (FileNotFoundException fnfex) {
				Z7Logger.w(TAG, "Failed to compress logs at " + path, fnfex);
			}
		}
		return retValue;
	}

	/**
	 * Dumps the system state of the device to a file in the files directory.
	 * Same as running 'adb shell dumpstate'.
	 */
	public void dumpState() {
		Z7Logger.d(TAG, "Dumpstate Run...");
		BufferedOutputStream bos = null;
		Process dumpstate = null;
		try {
			dumpstate = Runtime.getRuntime().exec("dumpstate");
			byte[] buffer = new byte[1024];
			InputStream input = dumpstate.getInputStream();
			File statefile = new File(mContext.getFilesDir(), DUMP_STATE_FILE_NAME);
			bos = new BufferedOutputStream(new FileOutputStream(statefile));
			int dataRead;
			while ((dataRead = input.read(buffer)) > 0) {
				bos.write(buffer, 0, dataRead);
			}
		} catch (Exception ex) {
			Z7Logger.e(TAG, "Failed to get dumpstate: " + ex, ex);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					// not to worry
				}
			}
			if (dumpstate != null) {
				// Finish the shell.
				dumpstate.destroy();
			}
			Z7Logger.d(TAG, "Dumpstate Done!!!");
		}
	}

	public void copyTracesTxt() {
		File tracefile = new File("/data/anr/traces.txt");
		File target = new File(mContext.getFilesDir(), tracefile.getName());
		try {
			Utils.copyFile(tracefile, target);
		} catch (IOException e) {
			Z7Logger.e(TAG, "Failed to copy traces.txt: " + e, e);
		}
	}

	/**
	 * Deletes all old compressed log files from the filesystem, both in the
	 * external location and internal location
	 */
	public void cleanupOldLogs() {
		clearLogs(getExternalLogsDir(), MAX_KEEP_DAYS_EXTERNAL, MAX_TOTAL_SIZE_EXTERNAL);
		clearLogs(getInternalLogsDir(), MAX_KEEP_DAYS_INTERNAL, MAX_TOTAL_SIZE_INTERNAL);
	}

	/**
	 * Cleans up all compressed logs, and all logs in current files directory,
	 * this works as if there were no compressed files in directory and all logs
	 * are deleted
	 */
	public void cleanupAllLogs() {
		clearLogs(getExternalLogsDir(), 0, 0);
		clearLogs(getInternalLogsDir(), 0, 0);
		clearCurrentLogs(mContext.getFilesDir());
	}

	/**
	 * Returns all currently known compressed log files
	 * 
	 * @return a list of files
	 */
	public List<File> getCompressedLogFiles() {
		List<File> ret = new ArrayList<File>();
		ret.addAll(this.getCompressedLogFiles(getBrandedLogsDir()));
		ret.addAll(this.getCompressedLogFiles(getExternalLogsDir()));
		ret.addAll(this.getCompressedLogFiles(getSetLogsDir()));
		ret.addAll(this.getCompressedLogFiles(getInternalLogsDir()));
		return ret;
	}

	/**
	 * Returns the currently known raw log files, e.g. NOT compressed
	 * 
	 * @return an array of log files
	 */
	public File[] getLogFiles() {
		return mContext.getFilesDir().listFiles(new RunningLogfileFilter());
	}

	/**
	 * Returns the log file by name
	 * 
	 * @param logfilename
	 *            Name of the log file
	 * @return File
	 */
	public File getLogFile(String logfilename) {
		return mContext.getFileStreamPath(logfilename);
	}

	/**
	 * Clears all log files from current location
	 * 
	 * @param filelocation
	 *            File location
	 */
	private void clearCurrentLogs(File filelocation) {
		if (filelocation != null) {
			List<File> currentLogFiles = getLogFiles(filelocation, new RunningLogfileFilter());
			for (File f : currentLogFiles) {
				Z7Logger.i(TAG, "Removing log file " + f + " (" + new Date(f.lastModified()) + ")");
				f.delete();
			}
		}
	}

	/**
	 * Clears all log files from the given directory
	 * 
	 * @param f
	 *            The file representing the log directory
	 * @param maxAge
	 *            Maximum age (days) of files remaining
	 * @param maxTotalSize
	 *            Maximum total size of files remaining
	 */
	private void clearLogs(File f, int maxAge, long maxTotalSize) {
		if (f != null) {
			List<File> files = this.getCompressedLogFiles(f);
			// sort so that newest files are first in line
			Collections.sort(files, new Comparator<File>() {
				public int compare(File obj1, File obj2) {
					return new Long(obj2.lastModified()).compareTo(new Long(obj1.lastModified()));
				}
			});
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -maxAge);
			long timestamp = c.getTimeInMillis();

			long total = 0;
			for (File file : files) {
				long size = file.length();
				if ((total > 0 && total + size > maxTotalSize) || file.lastModified() < timestamp) {
					Z7Logger.i(TAG,
							"Removing log file " + file + " (" + new Date(file.lastModified()) + ")");
					file.delete();
				}
				total += size;
			}
		}
	}

	/**
	 * Get compressed log files from a location
	 * 
	 * @param directory
	 * @return List of files, empty if no files were found
	 */
	private List<File> getCompressedLogFiles(File directory) {
		return getLogFiles(directory, COMPRESSED_LOG_FILES_FILTER);
	}

	/**
	 * Get List of files from location by parsing directory structure with given
	 * logfilefilter
	 * 
	 * @param directory
	 * @param filter
	 * @return List of files, empty if no files were found
	 */
	private List<File> getLogFiles(File directory, FileFilter filter) {
		List<File> fileNames = new ArrayList<File>();
		if (directory != null && directory.exists() && directory.canRead() && directory.isDirectory()) {
			File[] files = directory.listFiles(filter);
			if (files != null) {
				for (File f : files) {
					fileNames.add(f);
				}
			}
		}
		return fileNames;
	}

	/**
	 * Move compressed log files from one directory to another
	 * 
	 * @param from
	 *            Source location
	 * @param to
	 *            Destination location
	 */
	private void moveLogFiles(File from, File to) {
		if (to != null && from != null) {
			if (usableAsWritableFolder(to)) {
				mkdirsAndGrantPermsissions(to);
				File[] files = from.listFiles(new CompressedLogfileFilter());
				if (files != null) {
					for (File f : files) {
						try {
							Utils.moveFile(f, new File(to, f.getName()));
						} catch (IOException e) {
							Z7Logger.w(TAG, "Failed to move file " + f + " to " + to);
						}
					}
				}
			} else {
				Z7Logger.d(TAG, "Could not move log files to " + to + "; not writable directory");
			}
		}
	}

	/**
	 * Create a directory and try to keep its create/delete rights to the
	 * app's own user...
	 * 
	 * @param f
	 *            File directory to create
	 */
	private void mkdirsAndGrantPermsissions(File f) {
		f.mkdirs();
		makeOwnerAccessible(f);
	}

	/**
	 * Compresses all engine log files to target file
	 * 
	 * @param outputFile
	 *            File to write
	 * @throws FileNotFoundException
	 */
	private void compressLogsInternal(File outputFile) throws FileNotFoundException {
		ZipOutputStream compressedOutput = null;
		File tempOut = mContext.getFileStreamPath("logs_temp.zip");
		try {
			compressedOutput = new ZipOutputStream(new FileOutputStream(tempOut));
			File[] listFiles = mContext.getFilesDir().listFiles(new RunningLogfileFilter());
			if (listFiles == null) {
				return;
			}
			for (File logfile : listFiles) {
				addFileToZip(compressedOutput, logfile);
			}
		} catch (IOException ioex) {
			Z7Logger.w(TAG, "Failed to compress logs to " + outputFile, ioex);
			FileNotFoundException fnfex = new FileNotFoundException("Failed to compress logs to " + outputFile);
			fnfex.initCause(ioex);
			throw fnfex;
		} finally {
			if (compressedOutput != null) {
				try {
					compressedOutput.close();
				} catch (IOException e) {
					Z7Logger.d(TAG, "Failed to close output");
				}
				try {
					Utils.moveFile(tempOut, outputFile);
				} catch (IOException e) {
					Z7Logger.i(TAG, "failed to move, keeping in internal");
					tempOut.renameTo(mContext.getFileStreamPath(outputFile.getName()));
				}
			}
		}
	}

	/**
	 * Adds a single file to zipstream
	 * 
	 * @param outstream
	 *            Open for writing stream to add entry
	 * @param f
	 *            File to add
	 * @throws IOException
	 *             on error
	 */
	private void addFileToZip(ZipOutputStream outstream, File f) throws IOException {
		FileInputStream instream = null;
		try {
			outstream.putNextEntry(new ZipEntry(f.getName()));
			instream = new FileInputStream(f);
			final int BUFFER_SIZE = 100 * 1024; // 100k buffer
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesread;
			while ((bytesread = instream.read(buffer)) > 0) {
				outstream.write(buffer, 0, bytesread);
			}
		} catch (FileNotFoundException fnfe) {
			Z7Logger.w(TAG, "Could not open file " + f + " for reading");
		} finally {
			outstream.closeEntry();
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException ex) {
					Z7Logger.w(TAG, "Failed to close fileinputstream", ex);
				}
			}
		}
	}

	/**
	 * Returns the compressed log file name
	 * 
	 * @return Zipname
	 */
	private String getLogZipName() {
		return COMPRESSED_LOG_PREFIX
				+ DateFormat.format(COMPRESSED_LOG_DATEFORMAT, System.currentTimeMillis())
				+ COMPRESSED_LOG_POSTFIX;
	}

	/**
	 * Try to make file read/writable by the app's own user only using exec()
	 * 
	 * @param file
	 * @return true if the command exited with 0
	 */
	private boolean makeOwnerAccessible(File file) {
		String command = "chmod " + (file.isDirectory() ? "700" : "600") + " "
				+ file.getAbsolutePath();
		Process p = null;
		try {
			Z7Logger.v(TAG, "Executing " + command);
			p = Runtime.getRuntime().exec(command);
			int retval = p.waitFor();
			Z7Logger.v(TAG, "...execution finished: " + retval);
			return (retval == 0);
		} catch (IOException e) {
			Z7Logger.w(TAG, "Failure at executing " + command, e);
		} catch (SecurityException se) {
			Z7Logger.w(TAG, "No permission to execute " + command, se);
		} catch (InterruptedException ie) {
			Z7Logger.d(TAG, "Interrupted " + command);
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return false;
	}

	/**
	 * @return A directory where Z7 logs are being written
	 */
	private File getLogsDir() {
		File ret = getOrCreateLogsDir();
		return ret;
	}

	private File getOrCreateLogsDir() {
		File ret = getSetLogsDir();
		if (ret != null && this.usableAsWritableFolder(ret)) {

			mkdirsAndGrantPermsissions(ret);
		} else if (((ret = getBrandedLogsDir()) != null && this.usableAsWritableFolder(ret))) {

			mkdirsAndGrantPermsissions(ret);
		} else if (((ret = getExternalLogsDir()) != null && this.usableAsWritableFolder(ret))) {
			mkdirsAndGrantPermsissions(ret);
		} else {

			ret = getInternalLogsDir();
			mkdirsAndGrantPermsissions(ret);
		}
		return ret;
	}

	private boolean usableAsWritableFolder(File folder) {
		return (!folder.exists() && folder.getParentFile() != null && folder.getParentFile().canWrite())
				|| (folder.isDirectory() && folder.canWrite());
	}

	private File getSetLogsDir() {
		String path = Z7EngineDBSharedPreferenceCache.getGlobalSharedPreferences(mContext).getString(
				"log_compress_path", "");
		File ret = (!TextUtils.isEmpty(path)) ? new File(path) : null;
		return ret;
	}

	private File getBrandedLogsDir() {
		File logsDir = (!TextUtils.isEmpty(m_brandedLogDir)) ? new File(m_brandedLogDir) : null;
		return logsDir;
	}

	private File getExternalLogsDir() {
		boolean exists = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		File logsDir = (exists) ? new File(Environment.getExternalStorageDirectory(),
				"z7logs") : null;
		return logsDir;
	}

	private File getInternalLogsDir() {
		File logsDir = new File(mContext.getFilesDir(), "logs");
		return logsDir;
	}

	private static class CompressedLogfileFilter implements FileFilter {
		public boolean accept(File file) {
			boolean accepted = false;
			if (file.exists()) {
				accepted = file.getName().startsWith(COMPRESSED_LOG_PREFIX)
						&& file.getName().endsWith(COMPRESSED_LOG_POSTFIX);
			}
			return accepted;
		}
	}

	private static class RunningLogfileFilter implements FileFilter {
		public boolean accept(File file) {
			String fileName = file.getName();
			return (fileName.endsWith(".log") && !fileName.equals(DUMP_STATE_FILE_NAME))
					|| fileName.equals("traces.txt");
		}
	}
}
