package com.lowagie.text.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import com.lowagie.text.DocumentException;

/** Stand-in for the modified iText-style library's PdfStamper, which no registry serves: it hands a signature appearance on. */
public class PdfStamper {
	private final PdfSignatureAppearance appearance;

	private PdfStamper(PdfSignatureAppearance appearance) {
		this.appearance = appearance;
	}

	/**
	 * With append false the document is first written out whole and read back, then signed in an
	 * incremental update; pdfVersion and tempFile are not used.
	 */
	public static PdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile,
			boolean append) throws DocumentException, IOException {
		byte[] pdf = reader.pdf;
		if (!append) {
			try (PDDocument doc = Loader.loadPDF(pdf)) {
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				doc.save(whole);
				pdf = whole.toByteArray();
			}
		}
		return new PdfStamper(new PdfSignatureAppearance(pdf, os));
	}

	public PdfSignatureAppearance getSignatureAppearance() {
		return appearance;
	}
}
