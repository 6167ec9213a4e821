package com.telrenex.pdf.security;

/**
 * LTV(Long Term Validation) 레벨.
 */
public enum LtvLevel {
	/**
	 * The only level at present. It makes signing fetch CRLs for embedding.
	 */
	ADOBE_LTV;
	
	private LtvLevel() {
	}
}
