package com.telrenex.pdf.security;

import com.telrenex.pdf.Constant;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * 외부에서 만든 전자서명 값으로 detached PKCS#7 SignedData 구성.
 */
public class Pkcs7Generator {
	private final CRL[] crls;
	private final X509Certificate[] certs;
	private final ScorePKITSAClient tsc;
	private ASN1EncodableVector unsignedAttrs;
	/**
	 * Set only by getPkcs7AuthAttr and read by getPkcs7BySignature, so the calls must come in that
	 * order. One instance builds one signature at a time.
	 */
	private AlgorithmIdentifier digestAlgorithm;

	/**
	 * @param crls
	 *            pkcs#7에 포함할 CRL (null 가능)
	 * @param certs
	 *            pkcs#7에 포함할 인증서. 첫번째가 서명자 인증서
	 * @param tsc
	 *            서명 타임스탬프를 받을 TSA (null이면 타임스탬프 없음)
	 */
	public Pkcs7Generator(CRL[] crls, X509Certificate[] certs, ScorePKITSAClient tsc) {
		this.crls = crls;
		this.certs = certs;
		this.tsc = tsc;
	}

	/**
	 * pkcs#7 authenticatedAttributes (content type, signing time, message digest) DER 구하기.
	 * 
	 * @param contentHash
	 *            문서 해시값
	 * @param hashAlgorithm
	 *            해시 알고리즘 (e.g. SHA-256)
	 * @return 서명할 authenticatedAttributes SET의 DER
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public byte[] getPkcs7AuthAttr(byte[] contentHash, String hashAlgorithm)
			throws NoSuchAlgorithmException, IOException {
		try {
			// An unknown digest name comes out as NoSuchAlgorithmException carrying the name as
			// given.
			digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(hashAlgorithm);
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		// The time is taken from the local clock on each call, so every call returns different
		// bytes. The signature must be made over the exact bytes this call returns.
		v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentHash))));
		// In CMS the signature covers the DER of this SET. Its elements are sorted, so the order
		// of the adds above does not matter.
		return new DERSet(v).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * pkcs#7 구성할 때 포함할 추가 속성(unsigned) 설정.
	 * 
	 * @param unsignedAttrs
	 *            null 가능
	 */
	public void setUnsignedAttrs(ASN1EncodableVector unsignedAttrs) {
		this.unsignedAttrs = unsignedAttrs;
	}

	/**
	 * 전자서명 값으로 detached SignedData ContentInfo 구성. TSA가 있으면 서명값 해시의 타임스탬프 토큰을
	 * unsigned attribute(1.2.840.113549.1.9.16.2.14)로 추가한다.
	 * 
	 * @param contentHash
	 *            문서 해시값
	 * @param authAttr
	 *            getPkcs7AuthAttr로 구한 authenticatedAttributes
	 * @param signatureValue
	 *            전자서명 바이트 정보
	 * @param digestEncryptionAlgorithm
	 *            공개키 암호 알고리즘 (e.g. RSA)
	 * @return pkcs#7 DER
	 * @throws SignatureException
	 *             pkcs#7 구성 실패 또는 TSA 오류
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public byte[] getPkcs7BySignature(byte[] contentHash, byte[] authAttr, byte[] signatureValue,
			String digestEncryptionAlgorithm) throws SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException {
		AlgorithmIdentifier encAlgorithm;
		try {
			// The algorithm name is built from the stored digest, e.g. SHA-256 and "RSA" give
			// "SHA256withRSA". An unknown combination throws NoSuchAlgorithmException.
			encAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(
					new DefaultAlgorithmNameFinder().getAlgorithmName(digestAlgorithm) + "with" + digestEncryptionAlgorithm);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(digestEncryptionAlgorithm);
		}

		ASN1EncodableVector unsigned = new ASN1EncodableVector();
		// The caller's attributes are copied first, so the time-stamp token comes after them. The
		// caller's vector is not changed.
		for (int i = 0; unsignedAttrs != null && i < unsignedAttrs.size(); i++)
			unsigned.add(unsignedAttrs.get(i));
		if (tsc != null) {
			// The time-stamp is over the hash of the signature value, not of the document. It uses
			// the TSA client's digest algorithm, which can differ from digestAlgorithm.
			byte[] imprint = MessageDigest.getInstance(tsc.getDigestAlgorithm(), Constant.JCE_PROVIDER)
					.digest(signatureValue);
			try {
				unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
						new DERSet(ASN1Primitive.fromByteArray(tsc.getTimeStampToken(imprint)))));
			} catch (Exception e) {
				throw new SignatureException("TSA 타임스탬프 발급 실패. " + e, e);
			}
		}

		try {
			ASN1EncodableVector certList = new ASN1EncodableVector();
			// Order is kept, and certs[0] also names the signer below. An empty array fails there
			// with an uncaught index exception.
			for (X509Certificate cert : certs)
				certList.add(Certificate.getInstance(cert.getEncoded()));
			ASN1EncodableVector crlList = new ASN1EncodableVector();
			if (crls != null) {
				for (CRL crl : crls)
					crlList.add(CertificateList.getInstance(((X509CRL) crl).getEncoded()));
			}
			// The unsigned attributes are optional, so an empty set is left out rather than
			// written empty.
			SignerInfo signerInfo = new SignerInfo(
					new SignerIdentifier(new IssuerAndSerialNumber(
							X500Name.getInstance(certs[0].getIssuerX500Principal().getEncoded()),
							certs[0].getSerialNumber())),
					digestAlgorithm, ASN1Set.getInstance(authAttr), encAlgorithm,
					new DEROctetString(signatureValue), unsigned.size() == 0 ? null : new DERSet(unsigned));
			// The content is null, so the result is detached and the signed bytes stay outside the
			// PKCS#7. DLSet keeps the certificate order as added, where a DERSet would sort it.
			SignedData signedData = new SignedData(new DERSet(digestAlgorithm),
					new ContentInfo(CMSObjectIdentifiers.data, null), new DLSet(certList),
					crlList.size() == 0 ? null : new DLSet(crlList), new DERSet((ASN1Encodable) signerInfo));
			// DL encoding keeps the DL sets in insertion order. The DER-encoded signed attributes
			// keep their signed bytes.
			return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DL);
		} catch (CertificateEncodingException | CRLException | IOException e) {
			throw new SignatureException("pkcs#7 구성 실패. " + e, e);
		}
	}
}
