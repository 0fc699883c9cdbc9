package com.fenmeto.io;

import com.fenmeto.util.FileUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file input stream that deletes its file when it is closed, so a temporary file lives only as
 * long as its reader needs it.
 */
public class FileDeleteAfterInputStream extends FileInputStream {

	private final String filePath;

	public FileDeleteAfterInputStream(String filePath) throws FileNotFoundException {
		super(filePath);
		this.filePath = filePath;
	}

	@Override
	public void close() throws IOException {
		super.close();
		FileUtility.deleteFile(filePath);
	}
}
