/*
 * Static helpers for file work: reading files, assets and raw resources into UTF-8 strings or
 * bytes; writing strings and bytes; copying, swapping and moving files; sizing and deleting
 * directory trees; and downloading a URL to disk. The readers log failures and return null, an
 * empty string or partial bytes rather than throwing. The delete helpers throw. replaceFile and
 * createOrReplaceFile keep the old file under a temporary name until the new one is in place. URL
 * access goes through FirebasePerfUrlConnection.openStream.
 */
package com.melsanex.epocweb;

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
import java.net.URL;

public class EPOCFileUtils {
	/**
	 * Buffer size in bytes for the read and copy loops.
	 */
	private static final int BUF_SIZE = 8192;

    public static boolean isFileExist(String  path) {
        return new File(path).exists();
    }

    /**
     * Opens the stream and closes it at once without reading. Any IOException while opening means
     * false.
     */
    public static boolean isFileExist(URL url) {
        try {
        	new BufferedInputStream(FirebasePerfUrlConnection.openStream(url)).close();
            return true;
        } catch (IOException e) {
        	return false;
        }
    }

    /**
     * Returns null when the file is missing (logged at debug level) or when reading fails (logged
     * as an error).
     */
    public static String readFileToString(String path) {
        String readString = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path);
            }

            // The input stream is closed in the finally block even if a read throws partway.
            FileInputStream fileInput = new FileInputStream(path) ;

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] readBytes = new byte[BUF_SIZE];

            try {
                int bytesRead = 0;
                while ((bytesRead = fileInput.read(readBytes)) != -1) {
                	byteStream.write(readBytes, 0, bytesRead);
                }
            } finally {
                fileInput.close();
            }
            byteStream.flush();
            readString = new String(byteStream.toByteArray(), "UTF-8");
            byteStream.close();
        } catch (FileNotFoundException e) {
        	EPOCLogger.d("FileNotFoundException , path:" + path);
        } catch (IOException e) {
            EPOCLogger.e(e);
        } 
        
        return readString;
    }

    /**
     * Unlike readFileToString, this returns an empty string rather than null when the asset is
     * missing or unreadable.
     */
    public static String readAssetFileToString(Activity act, String assetFileName) {
        String readString = "";
        try {
            InputStream fileInput = act.getAssets().open(assetFileName);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] readBytes = new byte[BUF_SIZE];

            try {
                int bytesRead = 0;
                while ((bytesRead = fileInput.read(readBytes)) != -1) {
                	byteStream.write(readBytes, 0, bytesRead);
                }
            } finally {
                fileInput.close();
            }
            byteStream.flush();
            readString = new String(byteStream.toByteArray(), "UTF-8");
            byteStream.close();
        } catch (FileNotFoundException e) {
        	EPOCLogger.d("FileNotFoundException , path:" + assetFileName);
        } catch (IOException e) {
            EPOCLogger.e(e);
        }

        return readString;
    }
    
    /**
     * Catches every exception, logs it and returns null.
     */
    public static String readResourceFileToString(Context context, int fileId)
	{
    	String readString = null;
    	try{
    		InputStream iS = context.getResources().openRawResource(fileId);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte[] readBytes = new byte[8048];
    		try {
    			int bytesRead = 0;
    			while ((bytesRead = iS.read(readBytes)) != -1) {
    				baos.write(readBytes, 0, bytesRead);
    			}
    		} finally {
    			iS.close();
    		}
    		baos.flush();
    		readString = new String(baos.toByteArray(), "UTF-8");
    		baos.close();
    	}catch (Exception e){
    		EPOCLogger.e(e);
    	}
        return readString;
	}

    /**
     * Never returns null. A missing file gives an empty array, and a read error partway gives the
     * bytes read so far.
     */
    public static byte[] readFileToByteArray(String path) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path);
            }

            FileInputStream fileInput = new FileInputStream(path) ;
            byte[] readBytes = new byte[BUF_SIZE];

            try {
                int bytesRead = 0;
                while ((bytesRead = fileInput.read(readBytes)) != -1) {
                	byteStream.write(readBytes, 0, bytesRead);
                }
            } finally {
                fileInput.close();
            }
            byteStream.flush();
            byteStream.close();
        } catch (FileNotFoundException e) {
        	EPOCLogger.d("FileNotFoundException , path:" + path);
        } catch (IOException e) {
        	EPOCLogger.e(e);
        }
        
        // Closing a ByteArrayOutputStream has no effect, so its contents can still be taken after
        // close().
        return byteStream.toByteArray();
    }

    /**
     * Throws FileNotFoundException for a missing source and overwrites any existing destination.
     * Failures surface as exceptions, so true is the only value returned. The nested finally
     * blocks close the output before the input.
     */
    public static boolean copyFile(String srcPath, String destPath) throws Exception {
    	File file = new File(srcPath);
        if (!file.exists()) {
            throw new FileNotFoundException(srcPath);
        }

        FileInputStream inputStream = new FileInputStream(srcPath);
        try {
            FileOutputStream outputStream = new FileOutputStream(destPath);
            try {
                byte[] readBytes = new byte[BUF_SIZE];

                int bytesRead = 0;
                while ((bytesRead = inputStream.read(readBytes)) != -1) {
                	outputStream.write(readBytes, 0, bytesRead);
                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
        return true;
    }

    /**
     * Both files must exist and be different. The destination is first renamed aside, then the
     * source takes its name. For example, replaceFile("a.new", "a") moves a to a.tempReplaced,
     * then a.new to a, then deletes a.tempReplaced. If the second rename fails, the old file is
     * renamed back and false is returned.
     */
    public static boolean replaceFile(String srcPath, String destPath) {
	File srcFile = new File(srcPath);
	File destFile = new File(destPath);
	if(!srcFile.exists() || !destFile.exists() || srcFile.equals(destFile)){
	    return false;
	}
	
	String tempDestPath = destPath+".tempReplaced";
	File tempDest = new File(tempDestPath);
	// A leftover temp file from an earlier run is removed first so the rename into its place can
	// succeed.
	if(tempDest.exists()){
	    tempDest.delete();
	}
	if(destFile.renameTo(tempDest)){
	    if(srcFile.renameTo(destFile)){
		tempDest.delete();
		return true;
	    }else{
		tempDest.renameTo(destFile);
	    }
	}
	return false;
    }
    
    /**
     * A FileNotFoundException, such as from a missing parent directory, is logged and gives false.
     * Other IOExceptions propagate.
     */
    public static boolean saveStringToFile(String path, String saveString) throws IOException {
    	FileOutputStream fileOutput;
		try {
			fileOutput = new FileOutputStream(path);
			try {
				OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutput, "UTF-8");
				streamWriter.write(saveString);
				// Closing the writer flushes its encoded characters to the stream before the
				// stream itself is closed.
				streamWriter.close();
			} finally {
				fileOutput.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			EPOCLogger.e(e);
		} 

    	return false;
    }
    
    /**
     * Returns false only when the file cannot be opened. Any other IOException is logged and
     * rethrown. The FileNotFoundException catch must come first because it is a subclass of
     * IOException.
     */
    public static boolean saveBinaryDataToFile(String path, byte[] byteArray) throws IOException {
    	FileOutputStream fileOutput;
		try {
			fileOutput = new FileOutputStream(path);
			try {
				fileOutput.write(byteArray);
				fileOutput.flush();
			} finally {
				fileOutput.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			EPOCLogger.e(e);
		}catch (IOException e) {
			EPOCLogger.e(e);
			throw e;
    	}

    	return false;
    }
    
    /**
     * Recursively sums the lengths of all files below the directory. It throws
     * IllegalArgumentException when the path is missing or is not a directory.
     */
    public static long sizeOfDirectory(File dir) {
        if (!dir.exists()) {
            throw new IllegalArgumentException(dir + " does not exist");
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }

            long size = 0;

            File[] files = dir.listFiles();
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
    
    public static void deleteFile(String path) throws IOException {
    	
    	EPOCFileUtils.deleteFile(new File(path));
    }
    
    /**
     * Refuses directories. It throws FileNotFoundException when the file is missing and
     * IOException when the delete fails.
     */
    public static void deleteFile(File file) throws IOException{
		    	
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
    
    public static void deleteMatchingFiles(String path, FileFilter filter) throws IOException{
    	EPOCFileUtils.deleteMatchingFiles(new File(path), filter);
    }
    
    /**
     * Deletes only the direct children accepted by the filter, without recursing. It stops at the
     * first failed delete, so later matches are left in place.
     */
    public static void deleteMatchingFiles(File directory, FileFilter filter) throws IOException{
    	if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory.");
        }

        if (!directory.exists()) {
            throw new FileNotFoundException("Path does not exist: " + directory);
        }
        
        File[] files = directory.listFiles(filter);
        
        if (files != null) {
        	for (File file : files) {
        		if (!file.delete()){
        			String message = "Unable to delete file: " + file;
        			throw new IOException(message);
        		}
        	}
        }
    }
    
	/**
	 * Does nothing when the source is missing. The rename result is not checked.
	 */
	public static void moveFile(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			oldFile.renameTo(new File(newPath));
		}
	}

	/**
	 * A missing directory is a no-op. Otherwise the contents are emptied through cleanDirectory,
	 * which calls back into forceDelete for subdirectories, and then the directory itself is
	 * deleted.
	 */
	public static void deleteDirectory(File directory)
            throws FileNotFoundException,
            IllegalArgumentException,
            IOException {
        if (!directory.exists()) {
            return;
        }
        cleanDirectory(directory);
        if (!directory.delete()) {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    public static void createDirectory(String directoryPath) throws IOException {
        new File(directoryPath).mkdirs();
    }

    /**
     * Attempts every entry even after failures, keeping the last IOException and the last
     * IllegalArgumentException. The IOException is thrown first if both occurred.
     */
    public static void cleanDirectory(File directory)
            throws FileNotFoundException,
            IllegalArgumentException,
            IOException {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

        File[] files = directory.listFiles();
        IOException exception = null;
        IllegalArgumentException illegalArgumentException = null;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                forceDelete(file);
            } catch (IOException ioe) {
                exception = ioe;
            } catch (IllegalArgumentException e) {
                illegalArgumentException = e;
            }
        }

        if (exception != null) {
            throw exception;
        }
        if (illegalArgumentException != null) {
            throw illegalArgumentException;
        }
    }

    /**
     * Directories are removed recursively through deleteDirectory. Plain files must exist and
     * delete successfully.
     */
    public static void forceDelete(File file)
            throws FileNotFoundException,
            IllegalArgumentException,
            IOException {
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

    /**
     * A boolean version of recursive delete. A null argument or a non-directory gives false, while
     * a missing path already counts as removed. It stops at the first entry that fails to delete.
     */
    public static boolean removeDirectory(File directory) {

        if (directory == null)
            return false;
        if (!directory.exists())
            return true;
        if (!directory.isDirectory())
            return false;

        String[] list = directory.list();

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File entry = new File(directory, list[i]);

                if (entry.isDirectory()) {
                    if (!removeDirectory(entry))
                        return false;
                } else {
                    if (!entry.delete())
                        return false;
                }
            }
        }

        return directory.delete();
    }
    
    /**
     * Creates fileDir if needed, then checks for an existing file named by the part of filePath
     * after its last '/'. For "/d/x.bin" that name is "x.bin". The data itself is written to
     * filePath.
     */
    public static void createOrReplaceFile(byte[] byteArray,String fileDir,String filePath) throws IOException{
    	
    	EPOCLogger.d(" createOrReplaceFile ++++++++++++++++++ "+filePath);
    	File eachFileDir = new File(fileDir);
    	if (!eachFileDir.exists()) {
            eachFileDir.mkdirs();
        }
    	    
        EPOCLogger.d("substring "+filePath.substring(filePath.lastIndexOf('/')+1));
        File eachFile = new File(fileDir, filePath.substring(filePath.lastIndexOf('/')+1));
        if(!eachFile.exists()){
            EPOCFileUtils.saveBinaryDataToFile(filePath, byteArray);
        }else{
            // An existing file is renamed to filePath plus "temp" before writing, then either
            // deleted on success or renamed back on an exception or a false result. If the rename
            // fails, nothing is written.
            String temFileStr = filePath+"temp";
            EPOCLogger.d(" temfile  "+temFileStr);
            File tempFile  = new File(temFileStr);
            if(eachFile.renameTo(tempFile)){

                boolean saved;
                try {
                    saved = EPOCFileUtils.saveBinaryDataToFile(filePath, byteArray);
                } catch (IOException e) {
                    tempFile.renameTo(eachFile);
                    throw e;
                }
                if(saved){
                    tempFile.delete();
                    EPOCLogger.d(" replaced the file "+filePath);
                }else{

                    tempFile.renameTo(eachFile);
                    EPOCLogger.d(" replaced the file failed "+filePath);
                }
            }

        }
    	    	
    }
    
    /**
     * Creates missing parent directories and the target file, then copies the stream in 1024-byte
     * chunks, overwriting any existing content. IOExceptions are logged and rethrown. Both streams
     * are closed in the finally block, and a failure while closing is rethrown too.
     */
    public static void downloadFileFromURL(URL url,String filePath) throws IOException {
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));
            byte[] byteArray = new byte[1024];
            File descFile = new File(filePath);
            if(!descFile.exists()){
            	descFile.getParentFile().mkdirs();
            	descFile.createNewFile();
            }
            outputStream = new FileOutputStream(descFile);
            int getByte;
            while((getByte = inputStream.read(byteArray,0,1024)) != -1){
            	outputStream.write(byteArray, 0, getByte);
            }
        } catch (IOException e) {
            EPOCLogger.e(e);
            throw e;
        }
        finally{
        	try{
        		if( inputStream != null ){
        			inputStream.close();
        		}
        		if( outputStream != null ){
        			outputStream.close();
        		}
        	}catch (IOException e) {
        		EPOCLogger.e(e);
        		throw e;
        	}
        }
    }

}
