package com.lowagie.text.pdf;

/** Stand-in for the modified iText-style library's TSAClient, which no registry serves. */
public interface TSAClient {
	int getTokenSizeEstimate();

	String getDigestAlgorithm();
}
