package com.elveRel.PdfWriter.PageObjects;

import com.elveRel.PdfWriter.Page;

/**
 * A rectangle at x, y (top left) of the given width and height, in points; outlined, or filled
 * with its colour.
 */
public class Box {
	private final com.pdfjet.Box box;

	public Box(double x, double y, double width, double height) {
		box = new com.pdfjet.Box(x, y, width, height);
	}

	public void setFillShape(boolean fill) {
		box.setFillShape(fill);
	}

	public void setColor(double[] color) {
		box.setColor(RGB.toInt(color));
	}

	public void setLineWidth(double width) {
		box.setLineWidth(width);
	}

	public void drawOn(Page page) throws Exception {
		box.drawOn(page.getPage());
	}
}
