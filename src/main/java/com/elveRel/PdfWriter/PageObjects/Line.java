package com.elveRel.PdfWriter.PageObjects;

import com.elveRel.PdfWriter.Page;

/**
 * A straight line between two points, in points from the page's top left.
 */
public class Line {
	private final com.pdfjet.Line line;

	public Line(double x1, double y1, double x2, double y2) {
		line = new com.pdfjet.Line(x1, y1, x2, y2);
	}

	public void setWidth(double width) {
		line.setWidth(width);
	}

	public void drawOn(Page page) throws Exception {
		line.drawOn(page.getPage());
	}
}
