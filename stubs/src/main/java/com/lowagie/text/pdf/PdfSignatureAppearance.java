package com.lowagie.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.TransformMatrix;

/**
 * Stand-in for the modified iText-style library's PdfSignatureAppearance, which no registry
 * serves. PDFBox adds the signature field and its signature dictionary in an incremental update
 * (external signing): preClose reserves /Contents, getRangeStream gives the signed bytes, close
 * writes /Contents and the whole output. Page 0 makes an invisible signature.
 */
public class PdfSignatureAppearance {
	public static final PdfName SELF_SIGNED = PdfName.ADOBE_PPKLITE;

	private final byte[] pdf;
	private final OutputStream originalout;
	private final Calendar signDate = Calendar.getInstance();
	private Image image;
	private TransformMatrix layer1Transformation;
	private Font layer2Font;
	private String layer2Text;
	private Rectangle imageRect;
	private Rectangle textRect;
	private int page;
	private String fieldName;
	private int certificationLevel;
	private PdfDictionary cryptoDictionary;
	private PDDocument doc;
	private ExternalSigningSupport signing;

	PdfSignatureAppearance(byte[] pdf, OutputStream originalout) {
		this.pdf = pdf;
		this.originalout = originalout;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setLayer1Transformation(TransformMatrix layer1Transformation) {
		this.layer1Transformation = layer1Transformation;
	}

	/**
	 * Only the font's size is used; the text is always drawn in Helvetica, whereas iText draws it
	 * in the given font.
	 */
	public void setLayer2Font(Font layer2Font) {
		this.layer2Font = layer2Font;
	}

	public void setLayer2Text(String layer2Text) {
		this.layer2Text = layer2Text;
	}

	public void setCertificationLevel(int certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	/** The caller builds the signature dictionary and its /Contents itself, so nothing here needs these. */
	public void setCrypto(PrivateKey privKey, Certificate[] certChain, CRL[] crlList, PdfName filter) {
	}

	public void setVisibleSignature(Rectangle pageRect, int page, String fieldName) {
		setVisibleSignature(pageRect, null, page, fieldName);
	}

	/** The image is drawn in imageRect and the layer-2 text in textRect; the widget covers both. */
	public void setVisibleSignature(Rectangle imageRect, Rectangle textRect, int page, String fieldName) {
		this.imageRect = imageRect;
		this.textRect = textRect;
		this.page = page;
		this.fieldName = fieldName;
	}

	/**
	 * This stub always returns null, as do getLocation and getContact, while iText returns the
	 * values set with setReason, setLocation and setContact.
	 */
	public String getReason() {
		return null;
	}

	public String getLocation() {
		return null;
	}

	public String getContact() {
		return null;
	}

	public Calendar getSignDate() {
		return signDate;
	}

	public void setCryptoDictionary(PdfDictionary cryptoDictionary) {
		this.cryptoDictionary = cryptoDictionary;
	}

	public OutputStream getOriginalout() {
		return originalout;
	}

	/** Reserves for /Contents the size that exclusionSizes gives for CONTENTS, in hex characters with the brackets. */
	public void preClose(HashMap<PdfName, Integer> exclusionSizes) throws IOException, DocumentException {
		doc = Loader.loadPDF(pdf);
		try {
			PDSignature sig = new PDSignature();
			for (Map.Entry<PdfName, PdfObject> e : cryptoDictionary.entries.entrySet())
				sig.getCOSObject().setItem((COSName) e.getKey().toCos(), e.getValue().toCos());
			if (certificationLevel > 0)
				certify(sig.getCOSObject());
			SignatureOptions options = new SignatureOptions();
			options.setPreferredSignatureSize((exclusionSizes.get(PdfName.CONTENTS) - 2) / 2);
			options.setPage(Math.max(page - 1, 0));
			doc.addSignature(sig, options);
			for (PDSignatureField field : doc.getSignatureFields()) {
				if (field.getCOSObject().getDictionaryObject(COSName.V) != sig.getCOSObject())
					continue;
				field.setPartialName(fieldName);
				if (page > 0)
					drawAppearance(field.getWidgets().get(0));
			}
			signing = doc.saveIncrementalForExternalSigning(originalout);
		} catch (IllegalArgumentException | IllegalStateException e) {
			doc.close();
			throw new DocumentException(e);
		}
	}

	/** A DocMDP certification signature with /P certificationLevel. */
	private void certify(COSDictionary sigDict) {
		COSDictionary params = new COSDictionary();
		params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
		params.setInt(COSName.P, certificationLevel);
		params.setName(COSName.V, "1.2");
		COSDictionary reference = new COSDictionary();
		reference.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
		reference.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
		reference.setItem(COSName.getPDFName("TransformParams"), params);
		sigDict.setItem(COSName.getPDFName("Reference"), new COSArray(Collections.singletonList(reference)));
		COSDictionary perms = new COSDictionary();
		perms.setItem(COSName.DOCMDP, sigDict);
		doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
	}

	private void drawAppearance(PDAnnotationWidget widget) throws IOException {
		float llx = imageRect.getLeft(), lly = imageRect.getBottom(), urx = imageRect.getRight(), ury = imageRect.getTop();
		if (textRect != null) {
			llx = Math.min(llx, textRect.getLeft());
			lly = Math.min(lly, textRect.getBottom());
			urx = Math.max(urx, textRect.getRight());
			ury = Math.max(ury, textRect.getTop());
		}
		widget.setRectangle(new PDRectangle(llx, lly, urx - llx, ury - lly));
		PDAppearanceStream appearance = new PDAppearanceStream(doc);
		appearance.setBBox(new PDRectangle(urx - llx, ury - lly));
		appearance.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(doc, appearance)) {
			if (image != null) {
				cs.saveGraphicsState();
				if (layer1Transformation != null) {
					float[] m = layer1Transformation.getValues();
					cs.transform(new Matrix(m[0], m[1], m[2], m[3], m[4], m[5]));
				}
				cs.drawImage(PDImageXObject.createFromByteArray(doc, image.getRawData(), fieldName),
						imageRect.getLeft() - llx, imageRect.getBottom() - lly,
						imageRect.getRight() - imageRect.getLeft(), imageRect.getTop() - imageRect.getBottom());
				cs.restoreGraphicsState();
			}
			if (textRect != null && layer2Text != null) {
				float size = layer2Font.getSize();
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
				cs.setLeading(size * 1.2f);
				cs.newLineAtOffset(textRect.getLeft() - llx, textRect.getTop() - lly - size);
				for (String line : layer2Text.split("\n")) {
					cs.showText(line);
					cs.newLine();
				}
				cs.endText();
			}
		}
		PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
		dictionary.setNormalAppearance(appearance);
		widget.setAppearance(dictionary);
	}

	/** The bytes the signature covers: the whole output but the /Contents placeholder. */
	public InputStream getRangeStream() throws IOException {
		return signing.getContent();
	}

	/** Writes the /Contents bytes of update into the reserved place and finishes the output. */
	public void close(PdfDictionary update) throws IOException, DocumentException {
		// This stub writes only the CONTENTS entry of update, while iText writes every entry into
		// its reserved place and throws for keys that preClose did not reserve.
		try {
			signing.setSignature(((PdfString) update.entries.get(PdfName.CONTENTS)).getBytes());
		} finally {
			doc.close();
			originalout.close();
		}
	}
}
