package com.telrenex.pdf.security.exception;

/**
 * PDF 서명 처리를 수행할 때 오류가 발생할 경우 발생하는 예외를 정의한다.
 */
public class PdfSignatureException extends Exception {
	private static final long serialVersionUID = -8038285322810726234L;

	/**
	 * Used where a check fails and there is no underlying exception to carry.
	 */
	public PdfSignatureException(String msg) {
		super(msg);
	}
	public PdfSignatureException(String msg, Throwable e) {
		super(msg, e);
	}
}
