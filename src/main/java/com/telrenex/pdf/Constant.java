/*
 * Holds the JCE provider name that PdfPkcs7 passes to MessageDigest.getInstance when hashing
 * document content.
 */
package com.telrenex.pdf;

public class Constant {
	/**
	 * JCE Provider
	 */
	public static final String JCE_PROVIDER = "JeTS";
}
