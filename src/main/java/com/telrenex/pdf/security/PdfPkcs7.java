package com.telrenex.pdf.security;

import com.telrenex.pdf.Constant;
import com.telrenex.pdf.security.exception.PdfSignatureException;
import com.telrenex.pdf.security.utils.LtvUtils;
import com.telrenex.pdf.security.utils.Utils;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.TransformMatrix;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.oss.asn1.DecodeFailedException;
import com.oss.asn1.DecodeNotSupportedException;
import com.oss.asn1.EncodeFailedException;
import com.oss.asn1.EncodeNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.util.StreamParsingException;

import tradesign.crypto.cert.validator.PKIXCertPath;
import tradesign.pki.asn1.ASN1Exception;
import tradesign.pki.oss.tsp.TSPTimeStampToken;
import tradesign.pki.pkcs.EncPrivateKeyInfo;
import tradesign.pki.pkcs.IssuerAndSerialNumber;
import tradesign.pki.pkcs.PKCSException;
import tradesign.pki.pkcs.exception.PKCS8KeyDecryptException;
import tradesign.pki.pkix.X509CRL;

public class PdfPkcs7 implements Serializable {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 5456929361136878446L;
	private static final int TOKEN_SIZE_EST = 5000;
	private static final int SIGNED_DATA_EST_SIZE = 10000;
	private PdfReader reader;
	private AcroFields af;
	private int certLevel = 0;
	private int page;
	private boolean append;
	private Image image;
	private Rectangle imgRect;
	private TransformMatrix layer1TransMatrix;
	private String layer2Text;
	private Rectangle layer2TextRect;
	private Font layer2TextFont;
	private PdfSignatureAppearance appearanceAfterHash;
	private int contentEstimated;
	private PrivateKey signerKey;
	private X509Certificate signerCert_;
	private X509Certificate[] certs_;
	private boolean includeIssuerCert;
	private ScorePKITSAClient tsc;
	private ASN1EncodableVector unsignedAttrs;
	private Pkcs7Generator ext;
	private CRL[] adobeLtvCrls_;
	private LtvLevel ltvLevel;
	private byte[] ltvTsaCert;

	public PdfPkcs7() {
	}

	public int getContentEstimated() {
		return contentEstimated;
	}

	public void setContentEstimated(int contentEstimated) {
		this.contentEstimated = contentEstimated;
	}

	public PdfPkcs7(PdfReader reader, final boolean append) {
		this.reader = reader;
		this.append = append;
	}

	/**
	 * Only this constructor loads AcroFields, which the verification and extraction methods need.
	 */
	public PdfPkcs7(PdfReader reader) {
		this.reader = reader;
		decode(reader);
	}

	private void decode(PdfReader reader) {
		this.af = reader.getAcroFields();
	}

	/**
	 * 표시할 서명정보 텍스트 설정.
	 * 
	 * @param text
	 *            서명정보 텍스트
	 * @param font
	 *            글꼴
	 * @param textRect
	 *            서명정보 텍스트를 표시할 위치
	 */
	public void setVisibleText(String text, Font font, Rectangle textRect) {
		this.layer2Text = text;
		this.layer2TextFont = font;
		this.layer2TextRect = textRect;
	}

	/**
	 * 보이는 서명 설정.
	 * 
	 * @param image
	 *            서명할 이미지
	 * @param page
	 *            서명을 표시할 페이지
	 * @param imgRect
	 *            서명을 표시할 위치와 모양.
	 */
	public void setVisibleSignature(Image image, int page, Rectangle imgRect) {
		this.image = image;
		this.page = page;
		this.imgRect = imgRect;
	}

	/**
	 * TSA(Time Stamp Authority) 설정.
	 * 
	 * @param url
	 *            TSA URL(e.g. http://tsa.yessign.or.kr:6060)
	 * @param id
	 *            TSA ID
	 * @param password
	 *            TSA Password
	 * @param hashAlgorithm
	 *            해시 알고리즘.
	 */
	public void setTSAInfo(String url, String id, String password,
			String hashAlgorithm) {
		// TOKEN_SIZE_EST is passed to the TSA client as its token size estimate.
		this.tsc = new ScorePKITSAClient(url, id, password, TOKEN_SIZE_EST, hashAlgorithm);
	}

	/**
	 * 서명자 인증서와 개인키 설정.
	 * 
	 * @param signerCert
	 *            서명용 인증서
	 * @param signerKey
	 *            전자서명 시 사용할 개인키
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws PKCS8KeyDecryptException
	 * @throws DecodeFailedException
	 * @throws DecodeNotSupportedException
	 * @throws IOException
	 * @throws StreamParsingException
	 */
	public void setSigner(byte[] signerCert, PrivateKey signerKey)
			throws CertificateException,
			InvalidKeyException, PKCS8KeyDecryptException, DecodeFailedException, DecodeNotSupportedException, IOException, StreamParsingException {
		signerCert_ = new tradesign.pki.oss.pkix.X509Certificate(signerCert);
		setCerts(signerCert_);
		// 전자서명 시 사용할 개인키
		this.signerKey = signerKey;
	}

	/**
	 * When encPrivateKey is null, only the certificate and chain are set and signerKey keeps its
	 * previous value.
	 */
	public void setSigner(byte[] signerCert, byte[] encPrivateKey, char[] password) throws CertificateException, InvalidKeyException, PKCS8KeyDecryptException, DecodeFailedException, DecodeNotSupportedException, IOException, StreamParsingException {
			signerCert_ = new tradesign.pki.oss.pkix.X509Certificate(signerCert);
			setCerts(signerCert_);
		if (encPrivateKey != null) {
			// 암호화된 개인키 정보
			EncPrivateKeyInfo enc = new EncPrivateKeyInfo(encPrivateKey);

			try {
				// 개인키를 복호화하는 부분.
				// 전자서명 시 사용할 개인키
				this.signerKey = enc.decrypt(password);
			} catch (Exception e) {
				// Any decryption failure, such as a wrong password, is rethrown as
				// PKCS8KeyDecryptException with the cause attached.
				throw new PKCS8KeyDecryptException("인증서 암호 오류!" + e.toString(), e); 
			}
		}
	}

	/**
	 * cert chain 포함할지 설정 setCerts() 이전에 해야함.
	 * 
	 * @param includeIssuerCert
	 */
	public void includeIssuerCert(boolean includeIssuerCert) {
		this.includeIssuerCert = includeIssuerCert;
	}

	/**
	 * cert chain 설정.
	 * 
	 * @param signerCert
	 */
	private void setCerts(X509Certificate signerCert)
			throws CertificateException, DecodeFailedException, DecodeNotSupportedException, IOException, StreamParsingException {
		// The includeIssuerCert flag is read at this point, so it must be set before setSigner or
		// setAdobeLtvInfo calls this method.
		if (includeIssuerCert) {
			List<tradesign.pki.pkix.X509Certificate> certList;

			try {
				certList = new PKIXCertPath(
						new tradesign.pki.pkix.X509Certificate(
								signerCert.getEncoded()), "PkiPath").getCertificates();
			} catch (CertPathValidatorException e) {
				throw new CertificateException("인증서 경로 생성 실패. " + e.toString());
			}

			// The array is rebuilt element by element so that each certificate is held as the oss
			// X509Certificate type used elsewhere.
			certs_ = certList
					.toArray(new X509Certificate[certList.size()]);

			for (int i = 0; i < certList.size(); i++) {
				tradesign.pki.pkix.X509Certificate c = certList.get(i);
				certs_[i] = new tradesign.pki.oss.pkix.X509Certificate(
						c.getEncoded());
			}
		} else
			this.certs_ = new X509Certificate[] { signerCert };
	}

	/**
	 * 서명 Certification 입력하기 위한 레벨 설정.
	 * 
	 * @param certLevel
	 */
	public void setCertificationLevel(int certLevel) {
		this.certLevel = certLevel;
	}

	/**
	 * setVisibleSignature()하기 위한 셋팅.
	 * 
	 * @param transformationMatrix
	 */
	public void setLayer1TransMatrix(TransformMatrix transformationMatrix) {
		this.layer1TransMatrix = transformationMatrix;
	}

	/**
	 * pkcs#7 구성할 때 포함할 추가 속성(unsigned) 설정. TSA 등.
	 * 
	 * @param attrs
	 */
	public void setUnsignedAttrs(ASN1EncodableVector attrs) {
		this.unsignedAttrs = attrs;
	}

	/**
	 * 서명 첨부.
	 * 
	 * @param out
	 *            서명된 문서를 출력할 스트림
	 * @param fieldName
	 *            서명 필드 이름
	 * @throws DocumentException
	 * @throws IOException
	 */
	public PdfSignatureAppearance getSignatureAppearance(OutputStream out, String fieldName)
			throws DocumentException, IOException {
		PdfStamper stp;

		try {
			// The '\0' argument keeps the PDF version unchanged. The append flag chooses between
			// an incremental update and a full rewrite.
			stp = PdfStamper.createSignature(reader, out, '\0', null, append);
		} catch (DocumentException e) {
			throw new DocumentException(e);
		}

		PdfSignatureAppearance appearance = stp.getSignatureAppearance();
		// An image must be set through setVisibleSignature before this call.
		appearance.setImage(Image.getInstance(image));

		if (getLayer1TransMatrix() != null)
			appearance.setLayer1Transformation(getLayer1TransMatrix());

		// When a text rectangle is given, the signature uses separate image and text areas.
		// Otherwise only the image rectangle is used.
		if (layer2TextRect != null) {
			appearance.setVisibleSignature(imgRect, layer2TextRect, page,
					fieldName);
			appearance.setLayer2Font(layer2TextFont);
			appearance.setLayer2Text(layer2Text);
		} else
			appearance.setVisibleSignature(imgRect, page, fieldName);

		appearance.setCertificationLevel(certLevel);
		return appearance;
	}

	/**
	 * getSignatureAppearance을 한 시점의 PdfSignatureAppearance 객체 가져오기.
	 * 
	 * @return
	 */
	public PdfSignatureAppearance getAppearanceAfterHash() {
		return this.appearanceAfterHash;
	}

	/**
	 * 해당 문서에 대한 해시값 구하기.
	 * 
	 * @param out
	 *            서명된 문서를 출력할 스트림
	 * @param fieldName
	 *            서명 필드 이름
	 * @param hashAlgorithm
	 *            서명에 사용할 해시 알고리즘(java가 지원하는 해시 알고리즘)
	 * @return 문서를 해시한 값
	 * @throws DocumentException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws CertificateException
	 * @throws CRLException
	 * @throws CertPathValidatorException
	 * @throws PdfSignatureException
	 * @throws ASN1Exception
	 * @throws PKCSException
	 */
	public byte[] getContentHash(OutputStream out,
			String fieldName, String hashAlgorithm)
			throws DocumentException, IOException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, SignatureException,
			CertificateException, CRLException, CertPathValidatorException,
			PKCSException, ASN1Exception, PdfSignatureException {
		InputStream data = getContentTbs(out, fieldName);
		MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm,
				Constant.JCE_PROVIDER);
		// The buffer size only affects read chunking. The digest covers every byte until read
		// returns a non-positive count.
		byte buf[] = new byte[63];
		int n;

		while ((n = data.read(buf)) > 0)
			messageDigest.update(buf, 0, n);

		return messageDigest.digest();
	}

	private InputStream getContentTbs(OutputStream out,
			String fieldName) throws DocumentException, IOException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, CertificateException,
			CRLException, CertPathValidatorException, PKCSException, ASN1Exception, PdfSignatureException {
		// The appearance is kept in a field because makeByPkcs7 must later close this same stamper
		// and fill in /Contents.
		appearanceAfterHash = getSignatureAppearance(out, fieldName);

		if (ltvLevel != null && ltvLevel.equals(LtvLevel.ADOBE_LTV)) {
			this.adobeLtvCrls_ = LtvUtils.getAdobeLTVCrls(signerCert_,
					ltvTsaCert, tsc);
		}

		// SELF_SIGNED is set with a null key. The signature bytes are supplied externally later
		// through getPkcs7BySignature and makeByPkcs7.
		appearanceAfterHash.setCrypto(null, this.certs_, this.adobeLtvCrls_,
				PdfSignatureAppearance.SELF_SIGNED);

		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName(
				"adbe.pkcs7.detached"));
		dic.setReason(appearanceAfterHash.getReason());
		dic.setLocation(appearanceAfterHash.getLocation());
		dic.setContact(appearanceAfterHash.getContact());
		dic.setDate(new PdfDate(appearanceAfterHash.getSignDate()));
		appearanceAfterHash.setCryptoDictionary(dic);

		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// Starts from a fixed 10000-byte allowance for the PKCS#7 structure and then adds the size
		// of each certificate and CRL that setCrypto embeds.
		contentEstimated = SIGNED_DATA_EST_SIZE;

		if (adobeLtvCrls_ != null) {
			for (CRL crl : adobeLtvCrls_) {
				// CRLs are counted twice over their encoded length, giving extra headroom for the
				// LTV revocation data.
				contentEstimated += ((X509CRL) crl).getEncoded().length * 2;
			}
		}

		if (certs_ != null) {
			for (X509Certificate cert : certs_) {
				contentEstimated += cert.getEncoded().length;
			}
		}

		// The /Contents placeholder is reserved as hex text, so each byte takes two characters,
		// plus two for the angle brackets. For example, 12000 estimated bytes reserve 24002
		// characters.
		exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);

		try {
			appearanceAfterHash.preClose(exc);
		} catch (DocumentException e) {
			throw new DocumentException(e);
		}
		// The range stream covers the whole file except the /Contents placeholder, and the caller
		// hashes it.
		return appearanceAfterHash.getRangeStream();
	}

	/**
	 * 서명자 인증서만 설정 (개인키 없음).
	 * 
	 * @param signerCert
	 * @throws InvalidKeyException
	 * @throws DecodeFailedException
	 * @throws DecodeNotSupportedException
	 * @throws IOException
	 * @throws StreamParsingException
	 * @throws PKCS8KeyDecryptException
	 * @throws CertificateException
	 */
	public void setSigner(byte[] signerCert) throws InvalidKeyException,
			DecodeFailedException, CertificateException,
			PKCS8KeyDecryptException, DecodeNotSupportedException, IOException, StreamParsingException {
		setSigner(signerCert, null, null);
	}

	/**
	 * pkcs#7 authenticatedAttributes (signable) 구하기.
	 * 
	 * @param contentHash
	 * @param hashAlgorithm
	 * @throws PdfSignatureException
	 * @throws PKCSException
	 * @throws ASN1Exception
	 * @throws CertPathValidatorException
	 * @throws CRLException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public byte[] getPkcs7AuthAttr(byte[] contentHash, String hashAlgorithm)
			throws SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, CertificateException,
			CRLException, CertPathValidatorException, IOException, PKCSException, ASN1Exception, PdfSignatureException {
		// CRLs are fetched here only if getContentTbs has not already loaded them, so an earlier
		// fetch is reused.
		if (ltvLevel != null && ltvLevel.equals(LtvLevel.ADOBE_LTV)) {
			if (adobeLtvCrls_ == null) {
				adobeLtvCrls_ = LtvUtils.getAdobeLTVCrls(signerCert_,
						ltvTsaCert, tsc);
			}
		}

		// This must run before getPkcs7BySignature, which uses ext without creating it.
		ext = new Pkcs7Generator(adobeLtvCrls_, certs_, tsc);
		return ext.getPkcs7AuthAttr(contentHash, hashAlgorithm);
	}

	/**
	 * contentHash, authAttr와 전자서명 바이트 정보로 pkcs#7 구성 (unsigned attributes 포함).
	 * 
	 * @param contentHash
	 *            전자서명 대상 문서의 해시값
	 * @param authAttr
	 *            pkcs#7을 구성할 때 authenticatedAttributes에 포함될 정보
	 * @param signatureValue
	 *            전자서명 바이트 정보
	 * @param digestEncryptionAlgorithm
	 *            공개키 암호 알고리즘(java가 지원하는 공개키 암호 알고리즘)
	 * @return 생성된 pkcs#7 바이트배열
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public byte[] getPkcs7BySignature(byte[] contentHash, byte[] authAttr,
			byte[] signatureValue, String digestEncryptionAlgorithm)
			throws SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException {
		ext.setUnsignedAttrs(unsignedAttrs);
		return ext.getPkcs7BySignature(contentHash, authAttr, signatureValue,
				digestEncryptionAlgorithm);
	}

	/**
	 * 생성된 전자서명된 pkcs#7을 문서에 첨부하고 문서 업데이트 함.
	 * 
	 * @param pkcs7SignedData
	 *            전자서명된 pkcs#7
	 * @throws DocumentException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws CertificateException
	 */
	public void makeByPkcs7(byte[] pkcs7SignedData) throws DocumentException,
			IOException, NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, CertificateException {
		// The signed data must fit into the byte count reserved at preClose time. A larger PKCS#7
		// cannot be written into the placeholder without shifting the signed byte ranges.
		if (contentEstimated < pkcs7SignedData.length)
			throw new DocumentException("Not enough space");

		// Pads with trailing zeros up to the reserved size, so the hex string exactly fills the
		// space that preClose left.
		byte[] paddedSig = new byte[contentEstimated];
		System.arraycopy(pkcs7SignedData, 0, paddedSig, 0,
				pkcs7SignedData.length);

		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

		try {
			appearanceAfterHash.close(dic2);
		} catch (DocumentException e) {
			throw new DocumentException(e);
		}
	}

	public OutputStream getOriginalout() {
		return this.appearanceAfterHash.getOriginalout();
	}

	public TSAClient getTSAClient() {
		return tsc;
	}

	public X509Certificate[] getSignerCertChain() {
		return certs_;
	}

	public LtvLevel getLtvLevel() {
		return ltvLevel;
	}

	public CRL[] getAdobeLtvCrls() throws InvalidKeyException,
			CertificateException, CRLException, CertPathValidatorException,
			IOException, PKCSException, ASN1Exception, PdfSignatureException {
		if (ltvLevel != null && ltvLevel.equals(LtvLevel.ADOBE_LTV)) {
			if (adobeLtvCrls_ == null) {
				adobeLtvCrls_ = LtvUtils.getAdobeLTVCrls(signerCert_,
						ltvTsaCert, tsc);
			}
		}

		return adobeLtvCrls_;
	}

	/**
	 * fieldName의 signingCertificate 가져오기.
	 * 
	 * @param fieldName
	 * @return
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws DecodeFailedException
	 * @throws DecodeNotSupportedException
	 * @throws IOException
	 * @throws StreamParsingException
	 */
	public X509Certificate getSigningCertificate(String fieldName)
			throws CertificateEncodingException, CertificateException,
			DecodeFailedException, DecodeNotSupportedException, IOException, StreamParsingException {
		PdfPKCS7 pk = this.af.verifySignature(fieldName);
		return Utils.readBcCert(pk.getSigningCertificate().getEncoded());
	}

	/**
	 * fieldName의 unsigned Attribute 가져오기.
	 * 
	 * @param fieldName
	 * @return
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws DecodeFailedException
	 * @throws DecodeNotSupportedException
	 * @throws IOException
	 * @throws StreamParsingException
	 */
	public ASN1Set getUnsignedAttrs(String fieldName, String oid)
			throws CertificateEncodingException, CertificateException,
			DecodeFailedException, DecodeNotSupportedException, IOException,
			StreamParsingException {
		PdfPKCS7 pk = this.af.verifySignature(fieldName);
		ASN1Set uattr = pk.getUnsignedAttrs();
		// The unsigned attributes are looked up by the given dotted OID string, and null is
		// returned when that attribute is absent.
		if (uattr == null)
			return null;

		AttributeTable attble = new AttributeTable(uattr);

		Attribute attr = attble.get(new ASN1ObjectIdentifier(oid));

		if (attr == null)
			return null;

		return attr.getAttrValues();
	}

	@SuppressWarnings("unused")
	private boolean isMatch(IssuerAndSerialNumber isn,
			tradesign.pki.pkix.X509Certificate cert) {
		boolean match = isn.getIssuer().equals(cert.getIssuerDN());
		match &= isn.getSerialNumber().equals(cert.getSerialNumber());
		return match;
	}

	/**
	 * fieldName 서명 같은 시점에 문서와 위변조 되었는지 확인.
	 * 
	 * @param fieldName
	 * @return
	 * @throws SignatureException
	 */
	public boolean verify(String fieldName) throws SignatureException {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		return pk.verify();
	}

	/**
	 * fieldName 타임스탬프 검증.
	 * 
	 * @param fieldName
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public boolean verifyTimestampImprint(String fieldName)
			throws NoSuchAlgorithmException {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		return pk.verifyTimestampImprint();
	}

	/**
	 * fieldName 타임스탬프 토큰 존재 여부.
	 * 
	 * @param fieldName
	 * @return
	 */
	public boolean hasTimeStampToken(String fieldName) {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		return pk.getTimeStampToken() != null;
	}

	/**
	 * fieldName 타임스탬프 토큰 가져오기 (없으면 null).
	 * 
	 * @param fieldName
	 * @return
	 * @throws DecodeFailedException
	 * @throws EncodeFailedException
	 * @throws DecodeNotSupportedException
	 * @throws IOException
	 * @throws PKCSException
	 * @throws EncodeNotSupportedException
	 */
	public TSPTimeStampToken getTimeStampToken(String fieldName) throws DecodeFailedException,
			EncodeFailedException, DecodeNotSupportedException, IOException, PKCSException,
			EncodeNotSupportedException {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		return Utils.convertToTSPTimestampToken(pk.getTimeStampToken());
	}

	/**
	 * fieldName 타임스탬프 토큰의 서명자(TSA) 인증서 가져오기.
	 * 
	 * @param fieldName
	 * @return
	 * @throws IOException
	 * @throws CertificateEncodingException
	 * @throws StreamParsingException
	 */
	public X509Certificate getTimeStampTokenCertificate(String fieldName) throws IOException,
			CertificateEncodingException, StreamParsingException {
		return Utils.readBcCert(getTokenSigner(af.verifySignature(fieldName).getTimeStampToken()).getEncoded());
	}

	private static X509CertificateHolder getTokenSigner(TimeStampToken token) {
		return (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
	}

	/**
	 * fieldName 타임스탬프 시각 가져오기 (없으면 null).
	 * 
	 * @param fieldName
	 * @return
	 */
	public Date getTimeStampDate(String fieldName) {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		Calendar date = pk.getTimeStampDate();
		return date == null ? null : date.getTime();
	}

	/**
	 * fieldName 타임스탬프 검증: 토큰 서명, 토큰 시각에 TSA 인증서 유효, 해시값 일치.
	 * 
	 * @param fieldName
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public boolean verifyTimestamp(String fieldName) throws NoSuchAlgorithmException {
		PdfPKCS7 pk = af.verifySignature(fieldName);
		TimeStampToken token = pk.getTimeStampToken();

		if (token == null)
			return false;

		try {
			// validate는 토큰 서명과 토큰 시각의 인증서 유효기간을 함께 확인한다.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(getTokenSigner(token)));
		} catch (Exception e) {
			return false;
		}

		return pk.verifyTimestampImprint();
	}

	/**
	 * 원본 가져오기.
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void extractRevision(OutputStream out, String fieldName)
			throws IOException {
		byte bb[] = new byte[63];
		InputStream ip = af.extractRevision(fieldName);
		int n = 0;

		try {
			while ((n = ip.read(bb)) > 0)
				out.write(bb, 0, n);

			// Both the target stream and the revision stream are closed here, so the caller must not
			// reuse out.
			out.close();
		} finally {
			ip.close();
		}
	}

	/**
	 * setVisibleSignature 위해 사용된 트랜스폼 매트릭스 정보 가져오기.
	 */
	public TransformMatrix getLayer1TransMatrix() {
		return layer1TransMatrix;
	}

	/**
	 * LTV 레벨 설정.
	 * 
	 * @param ltvLevel
	 */
	public void setLtvLevel(LtvLevel ltvLevel) {
		this.ltvLevel = ltvLevel;
	}

	public byte[] getLtvTsaCert() {
		return ltvTsaCert;
	}

	public void setAdobeLtvInfo(byte[] tsaCert, String tsaUrl, String tsaId,
			String tsaPwd, String tsaHashAlg) throws DecodeFailedException, CertificateException, DecodeNotSupportedException, IOException, StreamParsingException {
		// Forces a full chain for LTV, and rebuilds certs_ from the signer that is already set. So
		// setSigner must be called first.
		this.includeIssuerCert(true);
		// cert chain을 다시 만들기 위해 호출
		this.setCerts(signerCert_);
		this.setTSAInfo(tsaUrl, tsaId, tsaPwd, tsaHashAlg);

		this.ltvTsaCert = tsaCert;
	}
	
	public boolean isLtv(String signatureName, LtvLevel level) throws SignatureException, EncodeFailedException, DecodeFailedException, PKCSException, EncodeNotSupportedException, DecodeNotSupportedException, IOException, CertificateEncodingException, StreamParsingException, PdfSignatureException {
		return LtvUtils.isLtv(this.af, signatureName, level);
	}
}
