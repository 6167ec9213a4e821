package com.lowagie.text.pdf;

/** Stand-in for the modified iText-style library's PdfReader, which no registry serves: the bytes of a PDF, parsed by PDFBox when needed. */
public class PdfReader {
	final byte[] pdf;

	public PdfReader(byte[] pdf) {
		this.pdf = pdf;
	}

	public AcroFields getAcroFields() {
		return new AcroFields(pdf);
	}
}
