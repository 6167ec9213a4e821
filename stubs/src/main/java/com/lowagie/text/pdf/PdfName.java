package com.lowagie.text.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the modified iText-style library's PdfName, which no registry serves; names are equal by their text. */
public class PdfName extends PdfObject {
	public static final PdfName ADOBE_PPKLITE = new PdfName("Adobe.PPKLite");
	public static final PdfName CONTENTS = new PdfName("Contents");
	public static final PdfName TYPE = new PdfName("Type");
	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");
	public static final PdfName DOCTIMESTAMP = new PdfName("DocTimeStamp");

	private final String name;

	/**
	 * iText rejects names over 127 characters with IllegalArgumentException; this stub accepts any
	 * length.
	 */
	public PdfName(String name) {
		this.name = name;
	}

	@Override
	COSBase toCos() {
		return COSName.getPDFName(name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfName && ((PdfName) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
