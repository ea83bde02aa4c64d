package com.melsanex.epocutil;

import android.app.Activity;
import android.content.Context;

import com.melsanex.logger.EPOCLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

public class EPOCFileUtils {

	private static final int BUF_SIZE = 1024 * 8;

	/**
	 * method used to know whether the file exists in the given path
	 * 
	 * @param fullPath
	 * @return
	 */
	public static boolean isFileExist(String fullPath) {
		File f = new File(fullPath);
		return f.exists();
	}

	/**
	 * method used to know whether the resource at the given URL can be opened
	 * 
	 * @param fullPath
	 * @return
	 */
	public static boolean isFileExist(URL fullPath) {
		boolean exist = false;
		try {
			BufferedInputStream bis = new BufferedInputStream(FirebasePerfUrlConnection.openStream(fullPath));
			bis.close();
			exist = true;
		} catch (IOException e) {
		}
		return exist;
	}

	/**
	 * save the whole content read from file to a string
	 * 
	 * @param fullPath
	 * @return
	 */
	public static String readFileToString(String fullPath) {
		String result = null;
		try {
			File file = new File(fullPath);
			if (!file.exists()) {

				throw new FileNotFoundException(fullPath);
			}
			FileInputStream fis = new FileInputStream(fullPath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buf = new byte[BUF_SIZE];
			try {
				while (true) {
					int len = fis.read(buf);
					if (len == -1) {
						// End of input stream
						break;
					}
					baos.write(buf, 0, len);
				}
			} finally {
				fis.close();
			}
			baos.flush();
			result = new String(baos.toByteArray(), "UTF-8");
			baos.close();

		} catch (FileNotFoundException e) {
			EPOCLogger.d("FileNotFoundException , path:" + fullPath);
		} catch (IOException e) {
			EPOCLogger.e(e);
		}
		return result;
	}

	/**
	 * save the whole content read from asset file to a string
	 * 
	 * @param fullPath
	 * @return
	 */
	public static String readAssetFileToString(Activity activity, String fullPath) {
		String result = "";
		try {
			InputStream fis = activity.getAssets().open(fullPath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buf = new byte[BUF_SIZE];
			while (true) {
				int len = fis.read(buf);
				if (len == -1) {
					// End of input stream
					break;
				}
				baos.write(buf, 0, len);
			}
			fis.close();
			baos.flush();
			result = new String(baos.toByteArray(), "UTF-8");
			baos.close();

		} catch (FileNotFoundException e) {
			EPOCLogger.d("FileNotFoundException , path:" + fullPath);
		} catch (IOException e) {
			EPOCLogger.e(e);
		}
		return result;
	}
	
	/**
	 * save the whole content read from a raw resource to a string
	 * 
	 * @param fileRef 
	 * @return
	 */
	public static String readResourceFileToString(Context context, int fileRef) {
		String result = null;
		try {
			InputStream fis = context.getResources().openRawResource(fileRef);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8048];
			try {
				while (true) {
					int len = fis.read(buf);
					if (len == -1) {
						// End of input stream
						break;
					}
					baos.write(buf, 0, len);
				}
			} finally {
				fis.close();
			}
			baos.flush();
			result = new String(baos.toByteArray(), "UTF-8");
			baos.close();
		} catch (Exception e) {
			EPOCLogger.e(e);
		}
		return result;
	}

	/**
	 * save the whole content read from file to a byte array
	 * 
	 * @param fullPath
	 * @return
	 */
	public static byte[] readFileToByteArray(String fullPath) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			File file = new File(fullPath);
			if (!file.exists()) {

				throw new FileNotFoundException(fullPath);
			}
			FileInputStream fis = new FileInputStream(fullPath);

			byte[] buf = new byte[BUF_SIZE];
			while (true) {
				int len = fis.read(buf);
				if (len == -1) {
					// End of input stream
					break;
				}
				baos.write(buf, 0, len);
			}
			fis.close();
			baos.flush();
			baos.close();

		} catch (FileNotFoundException e) {
			EPOCLogger.d("FileNotFoundException , path:" + fullPath);
		} catch (IOException e) {
			EPOCLogger.e(e);
		}
		return baos.toByteArray();
	}

	/**
	 * Copy the file from the source path to destination path
	 * 
	 * @param srcPath
	 * @param destinationPath
	 * @return
	 */
	public static boolean copyFile(String srcPath, String destinationPath) throws Exception {

		File file = new File(srcPath);
		if (!file.exists()) {
			throw new FileNotFoundException(srcPath);
		}
		FileInputStream fis = new FileInputStream(srcPath);
		FileOutputStream fos = new FileOutputStream(destinationPath);

		byte[] buf = new byte[BUF_SIZE];
		while (true) {
			int len = fis.read(buf);
			if (len == -1) {
				// End of input stream
				break;
			}
			fos.write(buf, 0, len);
		}
		fis.close();
		fos.flush();
		fos.close();

		return true;
	}

	/**
	 * Replace oldFilePath by newFilePath
	 * 
	 * @param newFilePath
	 * @param oldFilePath
	 * @return
	 */
	public static boolean replaceFile(String newFilePath, String oldFilePath) {
		File newFile = new File(newFilePath);
		File oldFile = new File(oldFilePath);
		boolean flag = false;
		if (newFile.exists() && oldFile.exists() && !newFile.equals(oldFile)) {
			// back up the old file
			File backupFile = new File(oldFilePath + ".tempReplaced");
			if (backupFile.exists()) {
				backupFile.delete();
			}
			flag = oldFile.renameTo(backupFile);
			if (flag) {
				// move the new file to target file name
				flag = newFile.renameTo(oldFile);
				if (flag) {
					// remove the old file
					backupFile.delete();

				} else {
					// roll back to original status
					backupFile.renameTo(oldFile);
				}
			}

		}
		return flag;
	}

	/**
	 * save one string to the file
	 * 
	 * @throws IOException
	 */
	public static boolean saveStringToFile(String fullpath, String data) throws IOException {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fullpath);

			try {
				Writer out = new OutputStreamWriter(fos, "UTF-8");
				out.write(data);
				out.close();
			} finally {
				fos.close();
			}

		} catch (FileNotFoundException e) {
			EPOCLogger.e(e);
			return false;
		} 

		return true;
	}

	/**
	 * save the array to binary to the destination file
	 * 
	 * @throws IOException
	 */
	public static boolean saveBinaryDataToFile(String fullpath, byte[] buf) throws IOException {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fullpath);
			try {
				fos.write(buf);
				fos.flush();
			} finally {
				fos.close();
			}

		} catch (FileNotFoundException e) {
			EPOCLogger.e(e);
			return false;
		} catch (IOException e) {
			EPOCLogger.e(e);
			throw e;
		}

		return true;
	}

	public static long sizeOfDirectory(File directory) {
		if (!directory.exists()) {
			String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		long size = 0;

		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (file.isDirectory()) {
				size += sizeOfDirectory(file);
			} else {
				size += file.length();
			}
		}

		return size;
	}

	/**
	 * Deletes a file. If file is a directory, an IllegalArgumentException is thrown.
	 * 
	 * @param filename
	 *            filename of file to delete
	 * @throws IOException
	 *             in case deletion is unsuccessful
	 */
	public static void deleteFile(String filename) throws IOException {
		deleteFile(new File(filename));
	}

	/**
	 * Deletes a file. If file is a directory, an IllegalArgumentException is thrown.
	 * 
	 * @param file
	 *            file to delete
	 * @throws IOException
	 *             in case deletion is unsuccessful
	 */
	public static void deleteFile(File file) throws IOException {

		if (file.isDirectory()) {
			throw new IllegalArgumentException(file + " is a directory.");
		}
		if (!file.exists()) {
			throw new FileNotFoundException("File does not exist: " + file);
		}
		if (!file.delete()) {
			String message = "Unable to delete file: " + file;
			throw new IOException(message);
		}
	}

	/**
	 * Deletes a group of matched files in a directory. If path represents a file, an IllegalArgumentException is thrown.
	 * If the given directory contains no matching files, nothing happens.
	 * 
	 * @param directory
	 *            path to directory containing objects to delete
	 * @param filter
	 *            restricts set of matched objects to delete
	 * @throws IOException
	 *             in case deletion is unsuccessful
	 */
	public static void deleteMatchingFiles(String directory, FileFilter filter) throws IOException {
		deleteMatchingFiles(new File(directory), filter);
	}

	/**
	 * Deletes a group of matched files in a directory. If path represents a file, an IllegalArgumentException is thrown.
	 * If the given directory contains no matching files, nothing happens.
	 * 
	 * @param directory
	 *            path to directory containing objects to delete
	 * @param filter
	 *            restricts set of matched objects to delete
	 * @throws IOException
	 *             in case deletion is unsuccessful
	 */
	public static void deleteMatchingFiles(File directory, FileFilter filter) throws IOException {

		if (!directory.isDirectory()) {
			throw new IllegalArgumentException(directory + " is not a directory.");
		}
		if (!directory.exists()) {
			throw new FileNotFoundException("Path does not exist: " + directory);
		}

		File[] files = directory.listFiles(filter);
		if (null != files) {
			for (File f : files) {
				if (!f.delete()) {
					String message = "Unable to delete file: " + f;
					throw new IOException(message);
				}
			}
		}

	}

	/**
	 * Move from the srcPath to destinationPath, if the file exists
	 * 
	 * @param srcPath
	 * @param destinationPath
	 */
	public static void moveFile(String srcPath, String destinationPath) {

		File f = new File(srcPath);
		if (f.exists()) {
			f.renameTo(new File(destinationPath));
		}
	}

	public static void deleteDirectory(File directory) throws FileNotFoundException, IllegalArgumentException, IOException {

		if (!directory.exists()) {
			return;
		}

		cleanDirectory(directory);

		if (!directory.delete()) {
			String message = "Unable to delete directory " + directory + ".";
			throw new IOException(message);
		}
	}

	public static void createDirectory(String directory) throws IOException {
		File dir = new File(directory);
		dir.mkdirs();

	}

	public static void cleanDirectory(File directory) throws FileNotFoundException, IllegalArgumentException, IOException {

		if (!directory.exists()) {
			String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		File[] files = directory.listFiles();
		IOException exception = null;
		IllegalArgumentException illegalArgException = null;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				forceDelete(file);
			} catch (IOException ioe) {
				exception = ioe;
			} catch (IllegalArgumentException iae) {
				illegalArgException = iae;
			}
		}

		if (exception != null) {
			throw exception;
		}
		if (illegalArgException != null) {
			throw illegalArgException;
		}
	}

	public static void forceDelete(File file) throws FileNotFoundException, IllegalArgumentException, IOException {

		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			if (!file.exists()) {
				throw new FileNotFoundException("File does not exist: " + file);
			}

			if (!file.delete()) {
				String message = "Unable to delete file: " + file;
				throw new IOException(message);
			}
		}
	}

	public static boolean removeDirectory(File directoryPath) {
		if (directoryPath == null)
			return false;
		if (!directoryPath.exists())
			return true;
		if (!directoryPath.isDirectory())
			return false;

		String[] list = directoryPath.list();

		// File.list() may return null
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directoryPath, list[i]);

				if (entry.isDirectory()) {
					if (!removeDirectory(entry))
						return false;
				} else {
					if (!entry.delete())
						return false;
				}
			}
		}

		return directoryPath.delete();
	}

	/**
	 * @throws IOException
	 *             method used to create or replace the exist file
	 */
	public static void createOrReplaceFile(byte[] newData, String filepath, String filename) throws IOException {
		EPOCLogger.d(" createOrReplaceFile ++++++++++++++++++ " + filename);
		File path = new File(filepath);
		if (!path.exists()) {

			path.mkdirs();
		}
		EPOCLogger.d("substring " + filename.substring(filename.lastIndexOf('/') + 1));
		File oldfile = new File(filepath, filename.substring(filename.lastIndexOf('/') + 1));

		if (!oldfile.exists()) {

			// save new file to target file
			EPOCFileUtils.saveBinaryDataToFile(filename, newData);
		} else {
			// oldfile to temp
			String temfile = filename + "temp";
			EPOCLogger.d(" temfile  " + temfile);
			File tempFile = new File(temfile);
			boolean flag = oldfile.renameTo(tempFile);
			if (flag) {
				// write the new data to the target file
				try {
					flag = EPOCFileUtils.saveBinaryDataToFile(filename, newData);
				} catch (IOException e) {
					tempFile.renameTo(oldfile);
					EPOCLogger.d(" replaced the file failed " + filename);
					throw e;
				}
				if (flag) {

					tempFile.delete();
					EPOCLogger.d(" replaced the file " + filename);
				} else {
					tempFile.renameTo(oldfile);
					EPOCLogger.d(" replaced the file failed " + filename);
				}
			}

		}

	}

	public static void downloadFileFromURL(URL from, String to) throws IOException {
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try {
			in = new BufferedInputStream(FirebasePerfUrlConnection.openStream(from));
			byte data[] = new byte[1024];

			File writeFile = new File(to);
			if (!writeFile.exists()) {
				writeFile.getParentFile().mkdirs();
				writeFile.createNewFile();
			}
			fos = new FileOutputStream(writeFile);

			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
				fos.write(data, 0, count);
			}
		} catch (IOException e) {
			EPOCLogger.e(e);
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				EPOCLogger.e(e);
				throw e;
			}
		}

	}
}
