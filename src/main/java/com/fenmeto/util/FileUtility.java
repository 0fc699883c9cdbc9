package com.fenmeto.util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * File helpers for the temporary files that hold streamed content.
 */
public class FileUtility {

	private static Logger logger = Logger.getLogger(FileUtility.class);

	/**
	 * Deletes the file at the given path.
	 * @return true if the file was deleted
	 */
	public static boolean deleteFile(String filePath) {
		boolean deleted = new File(filePath).delete();
		if (!deleted) {
			logger.warn("Unable to delete file [" + filePath + "]");
		}
		return deleted;
	}
}
