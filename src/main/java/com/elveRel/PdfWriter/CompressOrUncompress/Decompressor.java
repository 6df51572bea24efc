package com.elveRel.PdfWriter.CompressOrUncompress;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the whole input in the constructor. Format errors propagate from here.
 */
public class Decompressor extends Inflater
{
	private ByteArrayOutputStream bos = null;
	
	@SuppressWarnings("resource")
	public Decompressor(byte[] content) throws Exception
	{
		super();
		super.setInput(content);
		bos = new ByteArrayOutputStream(content.length);
		byte[] buffer = new byte[2048];
		
		// Ends when the inflater reports the end of the stream, or fails if input runs out first.
		while (!super.finished()) 
		{
			int res = super.inflate(buffer);
			if (res == 0 && (super.needsInput() || super.needsDictionary()))
			{
				throw new DataFormatException("Incomplete compressed data");
			}
			bos.write(buffer, 0, res);
		}
	}
	
	public byte[] getDecompressedData()
	{
		return bos.toByteArray();
	}
}
