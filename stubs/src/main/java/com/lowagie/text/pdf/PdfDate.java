package com.lowagie.text.pdf;

import java.util.Calendar;

import org.apache.pdfbox.util.DateConverter;

/** Stand-in for the modified iText-style library's PdfDate, which no registry serves: a date string such as D:20260101120000+09'00'. */
public class PdfDate extends PdfString {
	public PdfDate(Calendar date) {
		super(DateConverter.toString(date));
	}
}
