package com.elveRel.PdfWriter.PageSize;

/**
 * US Letter, 8.5 by 11 inches, in points.
 */
public class Letter {
	public static final float[] PORTRAIT = com.pdfjet.Letter.PORTRAIT;
}
