package uk.ac.obtero.cass.lancsbox.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class FileHelper {
	/**
	 * Get a file's size in bytes
	 * 
	 * @param filename	File/path for file size check
	 * @return			Size in bytes
	 */
	public static long getFileSize(String filename) {
		// File.length() gives 0 for a missing path rather than throwing.
		File file = new File(filename);
		
		return file.length();
	}
	
	/**
	 * Get a folder's size in bytes
	 * 
	 * @param foldername	The path of the folder to check
	 * @return				The size of the folder in bytes
	 */
	public static long getFolderSize(String foldername)
	{
	    File folder = new File(foldername);
	    // Commons IO sizeOfDirectory sums files recursively and throws IllegalArgumentException if
	    // the path is not an existing directory.
	    long size = FileUtils.sizeOfDirectory(folder);
	    
	    return size;
	}
	
	/**
	 * Get a file's size in an easily readable format (kIB, etc.)
	 * 
	 * @param filename	File/path for file size check
	 * @return			The size in an easily readable format (e.g. KiB, MiB)
	 */
	public static String getHumanReadableFileSize(String filename) {
		File file = new File(filename);
		
		// byteCountToDisplaySize rounds down to whole units, e.g. 1,572,864 bytes shows as "1 MB",
		// not "1.5 MB".
		return FileUtils.byteCountToDisplaySize(file.length());
	}
	
	
	/**
	 * Get a folder's size in an easily readable format (kIB, etc.)
	 * 
	 * @param foldername File/path for folder size check
	 * @return			 The size in an easily readable format (e.g. KiB, MiB)
	 */
	public static String getHumanReadableFolderSize(String foldername)
	{
	    File folder = new File(foldername);
	    long size = FileUtils.sizeOfDirectory(folder);
	    
	    return FileUtils.byteCountToDisplaySize(size);
	}
	
	/**
	 * Convert size in bytes to human readable form (kIB, etc.)
	 * 
	 * @param size	The size in bytes to convert
	 * @return		The converted size
	 */
	public static String getHumanReadableFileOrFolderSize(long size) {
		return FileUtils.byteCountToDisplaySize(size);
	}
	
	/**
	 * Get the count of the items (files/folders) in a folder
	 * 
	 * @param folderName The folder path and name
	 * @return			 The number of items in the folder
	 * @throws IOException
	 */
	public static long getFolderFileCount(String folderName) throws IOException
	{
		// Counts only direct entries, files and folders alike, without recursing. The stream is
		// closed to release the directory handle.
		try (Stream<Path> files = Files.list(Paths.get(folderName))) {
			return files.count();
	    }
	}
}
