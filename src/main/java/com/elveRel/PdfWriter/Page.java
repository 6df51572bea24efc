package com.elveRel.PdfWriter;

/**
 * A page of the given size in points (see PageSize), added to its document. Coordinates run
 * from the top left corner.
 */
public class Page {
	final com.pdfjet.Page page;

	public Page(PDF pdf, float[] pageSize) throws Exception {
		page = new com.pdfjet.Page(pdf.pdf, pageSize);
	}

	/** pdfjet's page, for the page objects to draw on. */
	public com.pdfjet.Page getPage() {
		return page;
	}
}
