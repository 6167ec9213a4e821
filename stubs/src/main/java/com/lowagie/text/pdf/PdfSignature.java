package com.lowagie.text.pdf;

/** Stand-in for the modified iText-style library's PdfSignature, which no registry serves: a signature dictionary; null values are left out. */
public class PdfSignature extends PdfDictionary {
	public PdfSignature(PdfName filter, PdfName subFilter) {
		put(new PdfName("Filter"), filter);
		put(new PdfName("SubFilter"), subFilter);
	}

	public void setReason(String reason) {
		putText("Reason", reason);
	}

	public void setLocation(String location) {
		putText("Location", location);
	}

	public void setContact(String contact) {
		putText("ContactInfo", contact);
	}

	public void setDate(PdfDate date) {
		put(new PdfName("M"), date);
	}

	private void putText(String key, String text) {
		if (text != null)
			put(new PdfName(key), new PdfString(text));
	}
}
