package com.elveRel.PdfWriter;

import java.io.OutputStream;

/**
 * A PDF document written to a stream; its pages are added as they are made. Hands the work to
 * pdfjet's PDF.
 */
public class PDF {
	final com.pdfjet.PDF pdf;

	public PDF(OutputStream stream) throws Exception {
		pdf = new com.pdfjet.PDF(stream);
	}

	/** Completes the document on the stream. */
	public void flush() throws Exception {
		pdf.flush();
	}
}
