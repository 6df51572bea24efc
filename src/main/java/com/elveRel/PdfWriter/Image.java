package com.elveRel.PdfWriter;

import java.io.InputStream;

/**
 * An image read from a stream; type 1 is JPEG, 2 PNG, 3 BMP. Sizes are in points at the current
 * scale.
 */
public class Image {
	private final com.pdfjet.Image image;

	public Image(PDF pdf, InputStream stream, int type) throws Exception {
		image = new com.pdfjet.Image(pdf.pdf, stream, type - 1);
	}

	public void scaleBy(double factor) {
		image.scaleBy(factor);
	}

	public double getWidth() {
		return image.getWidth();
	}

	public double getHeight() {
		return image.getHeight();
	}

	/** The top left corner, in points from the page's top left. */
	public void setPosition(double x, double y) {
		image.setPosition(x, y);
	}

	public void drawOn(Page page) throws Exception {
		image.drawOn(page.page);
	}
}
