/*
 * JUnit tests for PdfTimeStamp and ScorePKITSAClient against the TestPki TSA. They cover a visible
 * document time-stamp added after a signature, a refused TSA login, a token for a given imprint,
 * and the token and certificate helpers. timeStamp builds every stamp here, and the password is
 * passed in so that a wrong one can be tried.
 */
package com.telrenex.pdf.security;

import static com.telrenex.pdf.security.TestPki.PASSWORD;
import static com.telrenex.pdf.security.TestPki.PKI;
import static com.telrenex.pdf.security.TestPki.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.TransformMatrix;
import com.lowagie.text.pdf.PdfReader;
import com.telrenex.pdf.security.utils.Utils;

class PdfTimeStampTest {
	/**
	 * Certification level 0 is set, and the result is the whole stamped file with the stamp in
	 * field ts.
	 */
	static byte[] timeStamp(byte[] pdf, String password) throws Exception {
		PdfTimeStamp ts = new PdfTimeStamp(new PdfReader(pdf), true);
		ts.setTSAInfo(PKI.tsaUrl, USER, password, "SHA-256");
		ts.setVisibleSignature(Image.getInstance(TestPki.png()), 1, new Rectangle(50, 500, 150, 550));
		ts.setVisibleText("Time-stamped", new Font(8), new Rectangle(160, 500, 300, 550));
		ts.setLayer1TransMatrix(new TransformMatrix(1, 0, 0, 1, 0, 0));
		ts.setCertificationLevel(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ts.make(out, "ts");
		return out.toByteArray();
	}

	/**
	 * The stamp must be the second signature field, a DocTimeStamp with subfilter ETSI.RFC3161,
	 * and the earlier signature must still verify. extractRevision of sig returns the exact bytes
	 * signed before stamping, and sig has no token because it was made without a TSA. The TSA
	 * certificate is both the token certificate and the signing certificate of ts.
	 */
	@Test
	void job8And9DocumentTimeStampOverSignature() throws Exception {
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.setSigner(PKI.signer.getEncoded(), PKI.signerKey.getPrivate());
		byte[] signed = TestPki.sign(p, "sig", PKI.signerKey.getPrivate());
		byte[] stamped = timeStamp(signed, PASSWORD);

		try (PDDocument doc = Loader.loadPDF(stamped)) {
			PDSignature sig = doc.getSignatureFields().get(1).getSignature();
			assertEquals("DocTimeStamp", sig.getCOSObject().getNameAsString("Type"));
			assertEquals("ETSI.RFC3161", sig.getSubFilter());
		}
		assertTrue(new PdfPkcs7(new PdfReader(stamped)).verify("sig"));

		PdfTimeStamp ts = new PdfTimeStamp(new PdfReader(stamped));
		assertTrue(ts.verify("ts"));
		assertTrue(ts.verifyTimestampImprint("ts"));
		assertTrue(ts.hasTimeStampToken("ts"));
		assertFalse(ts.hasTimeStampToken("sig"));
		assertArrayEquals(PKI.tsa.getEncoded(), ts.getTimeStampTokenCertificate("ts").getEncoded());
		assertArrayEquals(PKI.tsa.getEncoded(), ts.getSigningCertificate("ts").getEncoded());
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(ts.getTimeStampToken("ts").encode()));
		assertEquals(token.getTimeStampInfo().getGenTime(), ts.getTimeStampDate("ts"));
		ByteArrayOutputStream revision = new ByteArrayOutputStream();
		ts.extractRevision(revision, "sig");
		assertArrayEquals(signed, revision.toByteArray());

		// One flipped bit in an early byte must break verification of the stamp.
		stamped[10] ^= 1;
		assertFalse(new PdfTimeStamp(new PdfReader(stamped)).verify("ts"));
	}

	/**
	 * A wrong TSA password must make timeStamp throw IOException.
	 */
	@Test
	void job8RefusedByTsa() throws Exception {
		assertThrows(IOException.class, () -> timeStamp(TestPki.pdf(), "wrong"));
	}

	@Test
	void job10TsaClientGetsTokenForImprint() throws Exception {
		// The token's message imprint must equal the SHA-256 digest that was sent.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(new byte[] { 1, 2, 3 });
		byte[] token = new ScorePKITSAClient(PKI.tsaUrl, USER, PASSWORD, 4096, "SHA-256").getTimeStampToken(imprint);
		assertArrayEquals(imprint, new TimeStampToken(ContentInfo.getInstance(token)).getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void job11TokenAndCertificateHelpers() throws Exception {
		// Re-encoding a parsed token must give back the same DER, and null must map to null.
		// readBcCert must keep the certificate bytes unchanged.
		byte[] der = new ScorePKITSAClient(PKI.tsaUrl, USER, PASSWORD).getTimeStampToken(new byte[32]);
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(der));
		assertArrayEquals(der, Utils.convertToTSPTimestampToken(token).encode());
		assertNull(Utils.convertToTSPTimestampToken(null));
		assertArrayEquals(PKI.tsa.getEncoded(), Utils.readBcCert(PKI.tsa.getEncoded()).getEncoded());
	}
}
