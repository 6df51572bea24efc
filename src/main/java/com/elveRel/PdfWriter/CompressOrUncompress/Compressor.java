/*
 * Compresses a whole byte array in the constructor, draining it in 2048-byte chunks into a buffer
 * that getCompressedData returns as an array.
 */
package com.elveRel.PdfWriter.CompressOrUncompress;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class Compressor extends Deflater
{
	public static boolean ORIGINAL_ZLIB = true;
	ByteArrayOutputStream bos = null;
	
	public Compressor(byte[] content)
	{
		super();
		super.setInput(content);
		// Without finish, finished would never turn true and the loop would not end.
		super.finish();
		bos = new ByteArrayOutputStream(content.length);
		byte[] buffer = new byte[2048];
		
		while(!super.finished())
		{
			int compressedData = super.deflate(buffer);
			bos.write(buffer, 0, compressedData);
		}
	}
	
	public byte[] getCompressedData()
	{
		return bos.toByteArray();
	}
}
