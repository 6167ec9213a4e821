package com.oss.asn1;

/** Stand-in for the ASN.1 runtime's checked exception of this name, which no registry serves. */
public class DecodeNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;
}
