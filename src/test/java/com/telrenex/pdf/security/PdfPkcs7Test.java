/*
 * JUnit tests drive PdfPkcs7 through signing and verification against the run-time PKI and TSA in
 * TestPki. They cover visible and certified signatures, reserved-space overflow, encrypted PKCS#8
 * keys, issuer chains, signature time-stamps with extra unsigned attributes, and Adobe LTV data
 * with revocation. Several tests build a signer, sign with TestPki.sign, then reopen the output
 * through a fresh PdfReader, PdfPkcs7, PDFBox or LtvUtils to check it.
 */
package com.telrenex.pdf.security;

import static com.telrenex.pdf.security.TestPki.PASSWORD;
import static com.telrenex.pdf.security.TestPki.PKI;
import static com.telrenex.pdf.security.TestPki.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.Test;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.TransformMatrix;
import com.lowagie.text.pdf.PdfReader;
import com.telrenex.pdf.security.exception.PdfSignatureException;
import com.telrenex.pdf.security.utils.LtvUtils;
import com.telrenex.pdf.security.utils.Utils;

import tradesign.pki.pkcs.exception.PKCS8KeyDecryptException;

class PdfPkcs7Test {
	/**
	 * Object identifier of the signature time-stamp token attribute, the one Pkcs7Generator adds
	 * as id_aa_signatureTimeStampToken.
	 */
	static final String TSA_TOKEN = "1.2.840.113549.1.9.16.2.14";

	/**
	 * The private key is always PKI.signerKey, whatever certificate is passed; callers here pass
	 * PKI.signer.
	 */
	static PdfPkcs7 signer(byte[] pdf, X509Certificate cert) throws Exception {
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(pdf), true);
		p.setSigner(cert.getEncoded(), PKI.signerKey.getPrivate());
		return p;
	}

	/**
	 * Same Adobe LTV setup as job5And7, with the certificate and key chosen by the caller, signed
	 * into field sig.
	 */
	static byte[] ltvSigned(X509Certificate cert, java.security.PrivateKey key) throws Exception {
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.setSigner(cert.getEncoded(), key);
		p.setAdobeLtvInfo(PKI.tsa.getEncoded(), PKI.tsaUrl, USER, PASSWORD, "SHA-256");
		p.setLtvLevel(LtvLevel.ADOBE_LTV);
		return TestPki.sign(p, "sig", key);
	}

	/**
	 * The widget is expected to cover both boxes: left 50 and right 150 from the image, right 300
	 * from the text, bottom 600 and top 650, so PDFBox reports x 50, y 600, width 250, height 50.
	 * Certification level 2 is expected to leave a Perms entry in the catalog.
	 */
	@Test
	void job1SignsVisibleSignatureInField() throws Exception {
		PdfPkcs7 p = signer(TestPki.pdf(), PKI.signer);
		p.setVisibleSignature(Image.getInstance(TestPki.png()), 1, new Rectangle(50, 600, 150, 650));
		p.setVisibleText("Signed", new Font(10), new Rectangle(160, 600, 300, 650));
		p.setLayer1TransMatrix(new TransformMatrix(1, 0, 0, 1, 0, 0));
		p.setCertificationLevel(2);
		byte[] signed = TestPki.sign(p, "sig", PKI.signerKey.getPrivate());

		assertTrue(new PdfPkcs7(new PdfReader(signed)).verify("sig"));
		try (PDDocument doc = Loader.loadPDF(signed)) {
			PDSignatureField field = doc.getSignatureFields().get(0);
			assertEquals("sig", field.getFullyQualifiedName());
			assertEquals("adbe.pkcs7.detached", field.getSignature().getSubFilter());
			PDAnnotationWidget widget = field.getWidgets().get(0);
			assertEquals(new PDRectangle(50, 600, 250, 50).toString(), widget.getRectangle().toString());
			assertTrue(doc.getPage(0).getAnnotations().contains(widget));
			assertNotNull(doc.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms"));
		}
	}

	/**
	 * getContentHash runs first, as in the normal flow. A PKCS#7 one byte longer than
	 * getContentEstimated must then be refused with Not enough space.
	 */
	@Test
	void job1RejectsPkcs7LargerThanReservedSpace() throws Exception {
		PdfPkcs7 p = signer(TestPki.pdf(), PKI.signer);
		p.getContentHash(new ByteArrayOutputStream(), "sig", "SHA-256");
		DocumentException e = assertThrows(DocumentException.class, () -> p.makeByPkcs7(new byte[p.getContentEstimated() + 1]));
		assertEquals("Not enough space", e.getMessage());
	}

	/**
	 * The signer key is encrypted as PKCS#8 with AES-256-CBC under password pw, and the wrong
	 * password must raise PKCS8KeyDecryptException. Calling setSigner with a certificate alone
	 * then replaces the chain, putting the root first.
	 */
	@Test
	void job2SignerFromEncryptedKey() throws Exception {
		byte[] enc = new JcaPKCS8Generator(PKI.signerKey.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(
				JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider()).setPassword("pw".toCharArray()).build())
				.generate().getContent();
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.setSigner(PKI.signer.getEncoded(), enc, "pw".toCharArray());
		assertThrows(PKCS8KeyDecryptException.class, () -> p.setSigner(PKI.signer.getEncoded(), enc, "bad".toCharArray()));
		p.setSigner(PKI.root.getEncoded());
		assertArrayEquals(PKI.root.getEncoded(), p.getSignerCertChain()[0].getEncoded());
	}

	/**
	 * includeIssuerCert is set before setSigner. The chain then holds the signer followed by the
	 * root, and both certificates are expected inside the embedded signature.
	 */
	@Test
	void job3EmbedsIssuerChain() throws Exception {
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.includeIssuerCert(true);
		p.setSigner(PKI.signer.getEncoded(), PKI.signerKey.getPrivate());
		X509Certificate[] chain = p.getSignerCertChain();
		assertEquals(2, chain.length);
		assertArrayEquals(PKI.signer.getEncoded(), chain[0].getEncoded());
		assertArrayEquals(PKI.root.getEncoded(), chain[1].getEncoded());
		byte[] signed = TestPki.sign(p, "sig", PKI.signerKey.getPrivate());
		assertEquals(2, new PdfReader(signed).getAcroFields().verifySignature("sig").getCertificates().length);
	}

	/**
	 * Adds a TSA token plus one own unsigned attribute 1.2.3.4. getUnsignedAttrs returns that
	 * attribute's value set, and null for an absent identifier such as 1.2.3.5. Flipping one bit
	 * of byte 10, inside the signed part of the file, must make verify return false.
	 */
	@Test
	void job4And6TimeStampedSignatureVerifies() throws Exception {
		byte[] pdf = TestPki.pdf();
		PdfPkcs7 p = signer(pdf, PKI.signer);
		p.setTSAInfo(PKI.tsaUrl, USER, PASSWORD, "SHA-256");
		ASN1EncodableVector own = new ASN1EncodableVector();
		own.add(new Attribute(new ASN1ObjectIdentifier("1.2.3.4"), new DERSet(new DERUTF8String("own"))));
		p.setUnsignedAttrs(own);
		byte[] signed = TestPki.sign(p, "sig", PKI.signerKey.getPrivate());

		PdfPkcs7 v = new PdfPkcs7(new PdfReader(signed));
		assertTrue(v.verify("sig"));
		assertArrayEquals(PKI.signer.getEncoded(), v.getSigningCertificate("sig").getEncoded());
		assertNotNull(v.getUnsignedAttrs("sig", TSA_TOKEN));
		assertEquals(new DERSet(new DERUTF8String("own")), v.getUnsignedAttrs("sig", "1.2.3.4"));
		assertNull(v.getUnsignedAttrs("sig", "1.2.3.5"));
		assertTrue(v.verifyTimestampImprint("sig"));

		signed[10] ^= 1;
		assertFalse(new PdfPkcs7(new PdfReader(signed)).verify("sig"));
	}

	/**
	 * Port 1 on the loopback address is expected to refuse the connection, and the TSA failure
	 * must reach the caller as a SignatureException during signing.
	 */
	@Test
	void job4UnreachableTsaFailsSigning() throws Exception {
		PdfPkcs7 p = signer(TestPki.pdf(), PKI.signer);
		p.setTSAInfo("http://127.0.0.1:1/", null, null, "SHA-256");
		assertThrows(SignatureException.class, () -> TestPki.sign(p, "sig", PKI.signerKey.getPrivate()));
	}

	/**
	 * Two CRLs are expected from getAdobeLtvCrls before signing. LTV verification needs the TSA
	 * certificate: with null it fails with tsa cert is not found.
	 */
	@Test
	void job5And7AdobeLtv() throws Exception {
		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.setSigner(PKI.signer.getEncoded(), PKI.signerKey.getPrivate());
		p.setAdobeLtvInfo(PKI.tsa.getEncoded(), PKI.tsaUrl, USER, PASSWORD, "SHA-256");
		p.setLtvLevel(LtvLevel.ADOBE_LTV);
		CRL[] crls = p.getAdobeLtvCrls();
		assertEquals(2, crls.length);
		byte[] signed = TestPki.sign(p, "sig", PKI.signerKey.getPrivate());

		PdfPkcs7 v = new PdfPkcs7(new PdfReader(signed));
		assertTrue(v.isLtv("sig", LtvLevel.ADOBE_LTV));
		assertTrue(v.verifyTimestampImprint("sig"));
		var af = new PdfReader(signed).getAcroFields();
		assertTrue(LtvUtils.isLtv(af, "sig", LtvLevel.ADOBE_LTV));
		assertTrue(LtvUtils.verifyLtv(af, "sig", LtvLevel.ADOBE_LTV, Utils.readBcCert(PKI.tsa.getEncoded())));
		assertEquals("tsa cert is not found", assertThrows(PdfSignatureException.class,
				() -> LtvUtils.verifyLtv(af, "sig", LtvLevel.ADOBE_LTV, null)).getMessage());
	}

	/**
	 * Asking for LTV CRLs with ADOBE_LTV set but without a setAdobeLtvInfo call must fail with the
	 * message shown.
	 */
	@Test
	void job5LtvWithoutTsaData() throws Exception {
		PdfPkcs7 p = signer(TestPki.pdf(), PKI.signer);
		p.setLtvLevel(LtvLevel.ADOBE_LTV);
		assertEquals("tsaClient and ltvTsaCert must be set",
				assertThrows(PdfSignatureException.class, p::getAdobeLtvCrls).getMessage());
	}

	/**
	 * A signature made without TSA or LTV setup carries no time-stamp token and is not LTV. The
	 * revoked certificate's serial is on the root CRL, so LTV verification of its signature must
	 * fail with cert is revoked.
	 */
	@Test
	void job7PlainSignatureIsNotLtvAndRevokedSignerFails() throws Exception {
		byte[] plain = TestPki.sign(signer(TestPki.pdf(), PKI.signer), "sig", PKI.signerKey.getPrivate());
		assertFalse(new PdfPkcs7(new PdfReader(plain)).isLtv("sig", LtvLevel.ADOBE_LTV));
		assertNull(new PdfPkcs7(new PdfReader(plain)).getUnsignedAttrs("sig", TSA_TOKEN));

		PdfPkcs7 p = new PdfPkcs7(new PdfReader(TestPki.pdf()), true);
		p.setSigner(PKI.revoked.getEncoded(), PKI.revokedKey.getPrivate());
		p.setAdobeLtvInfo(PKI.tsa.getEncoded(), PKI.tsaUrl, USER, PASSWORD, "SHA-256");
		p.setLtvLevel(LtvLevel.ADOBE_LTV);
		byte[] revoked = TestPki.sign(p, "sig", PKI.revokedKey.getPrivate());
		assertEquals("cert is revoked", assertThrows(PdfSignatureException.class, () -> LtvUtils.verifyLtv(
				new PdfReader(revoked).getAcroFields(), "sig", LtvLevel.ADOBE_LTV, Utils.readBcCert(PKI.tsa.getEncoded()))).getMessage());
	}
}
