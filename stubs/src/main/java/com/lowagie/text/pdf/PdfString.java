package com.lowagie.text.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSString;

/** Stand-in for the modified iText-style library's PdfString, which no registry serves. */
public class PdfString extends PdfObject {
	private final COSString value;

	public PdfString(byte[] bytes) {
		value = new COSString(bytes);
	}

	/**
	 * Package-private here, while iText's PdfString(String) constructor is public.
	 */
	PdfString(String text) {
		value = new COSString(text);
	}

	public PdfString setHexWriting(boolean hexWriting) {
		value.setForceHexForm(hexWriting);
		return this;
	}

	public byte[] getBytes() {
		return value.getBytes();
	}

	@Override
	COSBase toCos() {
		return value;
	}
}
