package com.lowagie.text;

/** Stand-in for the modified iText-style library's DocumentException, which no registry serves. */
public class DocumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public DocumentException(String message) {
		super(message);
	}

	public DocumentException(Exception cause) {
		super(cause);
	}
}
