package com.elveRel.PdfWriter;

import com.pdfjet.CoreFont;

/**
 * One of the fourteen standard PDF fonts, by its PostScript name ("Helvetica", "Courier-Bold").
 */
public class Font {
	public final com.pdfjet.Font font;

	public Font(PDF pdf, String name) throws Exception {
		font = new com.pdfjet.Font(pdf.pdf, CoreFont.valueOf(name.toUpperCase().replace('-', '_')));
	}

	public void setSize(double size) {
		font.setSize(size);
	}

	public double getSize() {
		return font.getSize();
	}

	/** The width of the text at the current size, in points. */
	public double stringWidth(String text) {
		return font.stringWidth(text);
	}
}
