package com.elveRel.PdfWriter.PageObjects;

import com.elveRel.PdfWriter.Font;
import com.elveRel.PdfWriter.Page;

/**
 * A line of text in a font; its position is the start of the baseline, in points.
 */
public class TextLine {
	private final com.pdfjet.TextLine text;

	public TextLine(Font font, String text) {
		this.text = new com.pdfjet.TextLine(font.font, text);
	}

	public void setPosition(double x, double y) {
		text.setPosition(x, y);
	}

	public void drawOn(Page page) throws Exception {
		text.drawOn(page.getPage());
	}
}
