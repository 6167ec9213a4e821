package com.lowagie.text.pdf;

import org.apache.pdfbox.cos.COSBase;

/** Stand-in for the modified iText-style library's PdfObject, which no registry serves: a value that PDFBox writes. */
public abstract class PdfObject {
	abstract COSBase toCos();
}
