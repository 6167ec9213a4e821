package com.lowagie.text.pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;

/** Stand-in for the modified iText-style library's AcroFields, which no registry serves: the signatures of a PDF, read by PDFBox. */
public class AcroFields {
	private final byte[] pdf;
	private final Map<String, PdfPKCS7> signatures = new HashMap<String, PdfPKCS7>();

	AcroFields(byte[] pdf) {
		this.pdf = pdf;
	}

	/** The signature in field name, read once; IllegalArgumentException when there is none or it cannot be read. */
	public PdfPKCS7 verifySignature(String name) {
		return signatures.computeIfAbsent(name, this::read);
	}

	private PdfPKCS7 read(String name) {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDSignature sig = signature(doc, name);
			return new PdfPKCS7(sig.getContents(), sig.getSignedContent(pdf), sig.getSubFilter());
		} catch (IOException | GeneralSecurityException | CMSException | TSPException e) {
			throw new IllegalArgumentException("signature " + name + " cannot be read", e);
		}
	}

	/** The bytes from the start of the file to the end of the byte range that signature name covers. */
	public InputStream extractRevision(String name) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			int[] range = signature(doc, name).getByteRange();
			return new ByteArrayInputStream(pdf, 0, range[2] + range[3]);
		}
	}

	private static PDSignature signature(PDDocument doc, String name) {
		for (PDSignatureField field : doc.getSignatureFields()) {
			if (name.equals(field.getFullyQualifiedName()) && field.getSignature() != null)
				return field.getSignature();
		}
		// A field without a signature throws here, whereas iText's verifySignature and
		// extractRevision return null for it.
		throw new IllegalArgumentException("no signature in field " + name);
	}
}
