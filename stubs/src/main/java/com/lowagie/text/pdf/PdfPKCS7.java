package com.lowagie.text.pdf;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Stand-in for the modified iText-style library's PdfPKCS7, which no registry serves: one
 * signature of a PDF, read with BouncyCastle CMS from its /Contents and the bytes it signs. For
 * ETSI.RFC3161 (a document time-stamp) /Contents is the time-stamp token itself.
 */
public class PdfPKCS7 {
	private final byte[] signedBytes;
	private final boolean docTimeStamp;
	private final SignerInformation signer;
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final Collection<CRL> crls = new ArrayList<CRL>();
	private X509Certificate signingCertificate;
	private TimeStampToken timeStampToken;

	static {
		// BouncyCastle's certificate objects find their public keys only once its provider is set up.
		new BouncyCastleProvider();
	}

	PdfPKCS7(byte[] contents, byte[] signedBytes, String subFilter)
			throws CMSException, TSPException, IOException, CertificateParsingException, CRLException {
		this.signedBytes = signedBytes;
		docTimeStamp = "ETSI.RFC3161".equals(subFilter);
		// /Contents is padded with zeros after the DER structure
		ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
		CMSSignedData cms = docTimeStamp ? new CMSSignedData(info)
				: new CMSSignedData(new CMSProcessableByteArray(signedBytes), info);
		signer = cms.getSignerInfos().getSigners().iterator().next();
		for (X509CertificateHolder h : cms.getCertificates().getMatches(null)) {
			X509Certificate c = new X509CertificateObject(h.toASN1Structure());
			certificates.add(c);
			if (signer.getSID().match(h))
				signingCertificate = c;
		}
		for (X509CRLHolder h : cms.getCRLs().getMatches(null))
			crls.add(new X509CRLObject(h.toASN1Structure()));
		if (docTimeStamp) {
			timeStampToken = new TimeStampToken(cms);
		} else {
			AttributeTable unsigned = signer.getUnsignedAttributes();
			Attribute token = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (token != null)
				timeStampToken = new TimeStampToken(ContentInfo.getInstance(token.getAttrValues().getObjectAt(0)));
		}
	}

	public X509Certificate[] getCertificates() {
		return certificates.toArray(new X509Certificate[certificates.size()]);
	}

	public Collection<CRL> getCRLs() {
		return crls;
	}

	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}

	/** The signer's unsigned attributes, null when it has none. */
	public ASN1Set getUnsignedAttrs() {
		return signer.toASN1Structure().getUnauthenticatedAttributes();
	}

	/**
	 * adbe.pkcs7.detached: the message digest matches the signed bytes and the signature checks with
	 * the signing certificate. ETSI.RFC3161: the token's signature checks and its imprint matches.
	 */
	public boolean verify() throws SignatureException {
		try {
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(signingCertificate);
			if (!docTimeStamp)
				return signer.verify(verifier);
			timeStampToken.validate(verifier);
			return verifyTimestampImprint();
		} catch (Exception e) {
			return false;
		}
	}

	/** The signature time-stamp (unsigned attribute 1.2.840.113549.1.9.16.2.14) or the document time-stamp; null when absent. */
	public TimeStampToken getTimeStampToken() {
		return timeStampToken;
	}

	public Calendar getTimeStampDate() {
		if (timeStampToken == null)
			return null;
		Calendar date = Calendar.getInstance();
		date.setTime(timeStampToken.getTimeStampInfo().getGenTime());
		return date;
	}

	/** The token's imprint equals the digest of the signature value, or of the signed bytes for a document time-stamp. */
	public boolean verifyTimestampImprint() throws NoSuchAlgorithmException {
		if (timeStampToken == null)
			return false;
		MessageDigest md = MessageDigest.getInstance(timeStampToken.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		byte[] digest = md.digest(docTimeStamp ? signedBytes : signer.getSignature());
		return Arrays.equals(digest, timeStampToken.getTimeStampInfo().getMessageImprintDigest());
	}
}
