package com.elveRel.PdfWriter.PageObjects;

/**
 * Colours as red, green and blue from 0 to 1.
 */
public class RGB {
	public static final double[] BLACK = { 0, 0, 0 };
	public static final double[] LIGHT_GRAY = { 0.827, 0.827, 0.827 };

	/** The colour as pdfjet's 0xRRGGBB. */
	static int toInt(double[] color) {
		return ((int)Math.round(color[0] * 255) << 16) | ((int)Math.round(color[1] * 255) << 8) | (int)Math.round(color[2] * 255);
	}
}
