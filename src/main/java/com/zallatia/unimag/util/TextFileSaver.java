/*
 * Thin wrapper that writes strings to a text file through a BufferedWriter. The constructor
 * rejects a null or empty name and opens the file with FileWriter, which replaces any existing
 * content; open failures are logged as warnings and rethrown. Written text may stay buffered until
 * close flushes it.
 */
package com.zallatia.unimag.util;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Save log file other than wave file
 * 
 *
 */
public class TextFileSaver {
	public static final String LOG_TAG = "TextFileSaver";
	private Writer output;

	public TextFileSaver(String fileName) throws InvalidParameterException, FileNotFoundException, IOException {
		if(fileName==null || fileName.length()<=0){
			throw new InvalidParameterException("Invalid file name: " + fileName);
		}
		
		try {
			File file = new File(fileName);
			output = new BufferedWriter(new FileWriter(file));
		} catch (FileNotFoundException fnfe) {
			Log.w(LOG_TAG, "TextFileSaver: " + fnfe.getMessage());
			throw fnfe;
		} catch (IOException ioe) {
			Log.w(LOG_TAG, "TextFileSaver: " + ioe.getMessage());
			throw ioe;
		}
	}
	
	public void close() throws IOException {
		if(output!=null){
			output.close();
		}
	}
	
	public void write(String str) throws IOException {
		// Null strings are ignored rather than written as "null".
		if(output!=null && str != null){
			output.write(str);
		}
	}
}
