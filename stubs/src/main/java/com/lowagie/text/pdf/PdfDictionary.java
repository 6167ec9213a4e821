package com.lowagie.text.pdf;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the modified iText-style library's PdfDictionary, which no registry serves. */
public class PdfDictionary {
	final Map<PdfName, PdfObject> entries = new LinkedHashMap<PdfName, PdfObject>();

	public void put(PdfName key, PdfObject value) {
		entries.put(key, value);
	}
}
