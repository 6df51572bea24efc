package com.elveRel.PdfWriter.Fonts;

/**
 * The metrics of one of the standard PDF fonts, in thousandths of the font size: its bounding
 * box, underline, and each character's width as {code, width} pairs.
 */
public abstract class CoreFont {
	public abstract int getBBoxLLx();

	public abstract int getBBoxLLy();

	public abstract int getBBoxURx();

	public abstract int getBBoxURy();

	public abstract int getUnderlinePosition();

	public abstract int getUnderlineThickness();

	public abstract int[][] getMetrics();
}
