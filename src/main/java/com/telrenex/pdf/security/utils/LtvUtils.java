/*
 * Gathers and checks certificate revocation data for long-term validation of PDF signatures.
 * getAdobeLTVCrls builds the signer's and the TSA's certificate paths, merges them without
 * duplicates and builds one CRL for each certificate that has a getCrlDp value. isLtv only reports
 * whether a verified signature carries at least one certificate and one CRL. verifyLtv accepts
 * ADOBE_LTV only and runs verifyAdobeLtv, which checks each embedded certificate and the TSA
 * certificate against the embedded CRLs through checkCrlAndRevoked; it then returns the
 * signature's own verification result.
 */
package com.telrenex.pdf.security.utils;

import com.telrenex.pdf.security.LtvLevel;
import com.telrenex.pdf.security.exception.PdfSignatureException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;
import com.oss.asn1.DecodeFailedException;
import com.oss.asn1.DecodeNotSupportedException;
import com.oss.asn1.EncodeFailedException;
import com.oss.asn1.EncodeNotSupportedException;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.x509.util.StreamParsingException;

import tradesign.crypto.cert.validator.PKIXCertPath;
import tradesign.pki.asn1.ASN1Exception;
import tradesign.pki.pkcs.PKCSException;
import tradesign.pki.pkix.X509CRL;

public class LtvUtils implements Serializable {

    /**
     * Both tsc and ltvTsaCert must be non-null, but that check runs only after the signer's path
     * has been built, so a bad signer certificate fails first.
     */
    public static CRL[] getAdobeLTVCrls(X509Certificate signerCert, byte[] ltvTsaCert, TSAClient tsc) throws CertificateException,
	InvalidKeyException, CRLException, IOException, PKCSException, CertPathValidatorException, ASN1Exception, PdfSignatureException {

	// 서명자 인증서에 대해 Acrobat 에서 검증할 경로를 생성한다.
	PKIXCertPath userCp = new PKIXCertPath(signerCert, "PkiPath");

	// 서명자 인증서 경로의 인증서 목록을 구한다.
	List<tradesign.pki.pkix.X509Certificate> userCerts = userCp.getCertificates();
	// allCerts holds the signer path first, then the TSA path certificates not already present;
	// this order sets the CRL order in the result.
	List<tradesign.pki.pkix.X509Certificate> allCerts = new ArrayList<tradesign.pki.pkix.X509Certificate>();

	for (tradesign.pki.pkix.X509Certificate cpCert : userCerts) {
	  allCerts.add(cpCert);
        }

	if (tsc == null || ltvTsaCert == null) {
	  throw new PdfSignatureException("tsaClient and ltvTsaCert must be set");
        }

	//ADOBE TSA 검증용 CRL 수집
	//TSA 인증서 경로의 인증서 목록을 구한다.
	PKIXCertPath tsaCp = new PKIXCertPath(new tradesign.pki.pkix.X509Certificate(ltvTsaCert), "PkiPath");

	List<tradesign.pki.pkix.X509Certificate> tsaCerts = tsaCp.getCertificates();

	//서명자 인증서 경로에 포함되지 않는 인증서만 추가한다.
	for (tradesign.pki.pkix.X509Certificate tsaCert : tsaCerts) {
	  // A TSA path certificate equal to one in the signer's path, such as a shared root, is
	  // skipped so its CRL is not built twice.
	  if (!isIncluded(tsaCert, userCerts)) {
	    allCerts.add(tsaCert);
	  }
	}

	// Certificates whose getCrlDp() is null add nothing, so the returned array can be shorter than
	// allCerts or empty.
	List<CRL> crls = addCrlFromCertPath(allCerts);

	return crls.toArray(new CRL[crls.size()]);
    }

    private static boolean isIncluded(tradesign.pki.pkix.X509Certificate cert, List<tradesign.pki.pkix.X509Certificate> certs) {
      for (tradesign.pki.pkix.X509Certificate c : certs) {
        if (equals(c, cert))
          return true;
      }
      return false;
    }

    /**
     * Two certificates count as the same when both issuer DN and serial number match.
     */
    private static boolean equals(tradesign.pki.pkix.X509Certificate c1, tradesign.pki.pkix.X509Certificate c2) {
      return c1.getIssuerDN().equals(c2.getIssuerDN()) && c1.getSerialNumber().equals(c2.getSerialNumber());
    }

    /**
     * 인증서 경로 그룹의 각 인증서에 대한 CDP를 참조하여 CRL을 수집한다.
     */
    private static List<CRL> addCrlFromCertPath(List<tradesign.pki.pkix.X509Certificate> certs)
        throws CertificateException, CertPathValidatorException, InvalidKeyException, CRLException,
        ASN1Exception, IOException, PKCSException {
      List<CRL> crls = new ArrayList<CRL>();

      //CDP로부터 CRL을 생성
      for (tradesign.pki.pkix.X509Certificate cert : certs) {
        if (cert.getCrlDp() == null)
          continue;

        // Each certificate with a distribution point yields one X509CRL built from that value; an
        // exception here aborts the whole collection.
        crls.add(new X509CRL(cert.getCrlDp(), true));
      }
      return crls;
    }

    /**
     * PDF 문서의 서명값과 장기검증(LTV: Long Term Validation) 정보가 있는지에 대한 확인을 수행
     */
    public static boolean isLtv(AcroFields af, String sigName, LtvLevel level)
	throws SignatureException, EncodeFailedException, DecodeFailedException, PKCSException,
	EncodeNotSupportedException, DecodeNotSupportedException, IOException,
	CertificateEncodingException, StreamParsingException, PdfSignatureException {

	//서명/검증
	PdfPKCS7 pk = af.verifySignature(sigName);

	//LTV 검증을 위한 인증서, CRL 수집
	X509Certificate[] certs = pk.getCertificates();

	ArrayList<CRL> crlList = new ArrayList<CRL>();
	Collection<CRL> crlCollection = pk.getCRLs();
	for (CRL crl : crlCollection) {
	  crlList.add(crl);
        }

	CRL[] adobeLtvCrls = crlList.toArray(new CRL[crlList.size()]);

	// True needs at least one certificate and one CRL embedded in the signature; unlike
	// verifyAdobeLtv, no revocation or CRL signature check is made here.
	if (certs == null || certs.length == 0) return false;
	if (adobeLtvCrls == null || adobeLtvCrls.length == 0) return false;
	return true;
    }

    /**
     * <PRE>
     * 1. 서명값 검증(PDF문서 위변조 검증)
     * 2. 서명된 인증서(서명자, tsa)의 CRL 검증
     * </PRE>
     */
    public static boolean verifyLtv(AcroFields af, String sigName, LtvLevel level, X509Certificate tsCert)
	throws SignatureException, EncodeFailedException, DecodeFailedException, PKCSException,
	EncodeNotSupportedException, DecodeNotSupportedException,
	IOException, CertificateEncodingException,
	StreamParsingException, PdfSignatureException, InvalidKeyException, CRLException,
	NoSuchAlgorithmException, NoSuchProviderException {

	//서명값 검증(PDF문서 위변조 검증)
	PdfPKCS7 pk = af.verifySignature(sigName);

	//ADOBE LTV를 수행함
	if (level.equals(LtvLevel.ADOBE_LTV)) {
	  // verifyAdobeLtv either returns true or throws, so reaching the next line means every
	  // revocation check passed; pk.verify() can still be false.
	  verifyAdobeLtv(af, sigName, level, tsCert);
		return pk.verify();
	} else {
	  // Any other LtvLevel raises an exception instead of returning false.
	  throw new PdfSignatureException("LtvLevel must be ADOBE_LTV");
	}
    }

    /**
     * Adobe Acrobat의 장기검증(LTV) 정책을 수행함
     *
     * @param af PDF문서
     * @param sigName 서명/검증할 서명값이 포함된 필드 명
     * @param level 장기검증 레벨
     * @param tsCert TSA 인증서
     */
    private static boolean verifyAdobeLtv(AcroFields af, String sigName, LtvLevel level, X509Certificate tsCert)
	throws SignatureException, EncodeFailedException,
	DecodeFailedException, PKCSException, EncodeNotSupportedException,
	DecodeNotSupportedException, IOException, CertificateEncodingException,
	StreamParsingException, PdfSignatureException, InvalidKeyException, CRLException, NoSuchAlgorithmException, NoSuchProviderException {

	//서명/검증
	PdfPKCS7 pk = af.verifySignature(sigName);

	//LTV 검증을 위한 인증서, CRL 수집
	X509Certificate[] certs = pk.getCertificates();

	ArrayList<CRL> crlList = new ArrayList<CRL>();
	Collection<CRL> crlCollection = pk.getCRLs();
	for (CRL crl : crlCollection) {
	  crlList.add(crl);
        }

	CRL[] adobeLtvCrls = crlList.toArray(new CRL[crlList.size()]);

	// Missing certificates or CRLs throw here, whereas isLtv returns false.
	if (certs == null || certs.length == 0) {
	  throw new PdfSignatureException("certs are empty");
        }

	if (adobeLtvCrls == null || adobeLtvCrls.length == 0) {
	  throw new PdfSignatureException("adobeLtvCrls are empty");
        }

	//1. CRL에 등록된 인증서가 아닌지 확인, 2. CRL 서명 확인
	for (X509Certificate cert : certs) {
	  // Each certificate carried in the signature, CA certificates included, needs a CRL with a
	  // matching issuer DN and must not be listed in it; the first failure throws.
	  checkCrlAndRevoked(adobeLtvCrls, certs, cert);
	}

	//tsa 인증서에 대한 LTV 검증
	if (tsCert == null) {
	  throw new PdfSignatureException("tsa cert is not found");
        }

	// The TSA certificate is checked against the same CRLs and issuer certificates from the
	// signature, so the signature must also embed the CRL for the TSA's issuer and that CRL's
	// signer.
	checkCrlAndRevoked(adobeLtvCrls, certs, tsCert);


	return true;
    }

    /**
     * Revocation is looked up first. The CRL's own signature is then checked with the public key
     * of the certificate in certs whose subject DN equals the CRL issuer DN. crl.verify signals a
     * bad signature by throwing, so a normal return means every step passed.
     */
    public static void checkCrlAndRevoked(CRL[] adobeLtvCrls, X509Certificate[] certs, X509Certificate cert)
	throws PdfSignatureException, InvalidKeyException, CRLException,
	NoSuchAlgorithmException, NoSuchProviderException, SignatureException
    {
	//1. 인증서의 발급자에 해당하는 CRL을 찾아 폐지 여부를 확인
	X509CRLObject crl = findCrl(adobeLtvCrls, cert);
	if (crl == null) {
	  throw new PdfSignatureException("crl is not found");
        }
	// A non-null entry means the certificate's serial number is listed in this CRL; the revocation
	// date is not consulted.
	X509CRLEntry rc = crl.getRevokedCertificate(cert);
	if (rc != null) {
	  throw new PdfSignatureException("cert is revoked");
        }
	//2. CRL 발급자 인증서로 CRL 서명을 검증
	X509Certificate c = findCertByDn(certs, crl.getIssuerDN());
	if (c == null) {
	  throw new PdfSignatureException("issuer cert for the crl not found. issuerdn : " + crl.getIssuerDN());
        }

	crl.verify(c.getPublicKey());
      }

      /**
       * Returns the first certificate whose subject DN equals the given DN by Principal.equals, or
       * null.
       */
      private static X509Certificate findCertByDn(X509Certificate[] certs, Principal issuerDN) {
        for (X509Certificate c : certs) {
          if (issuerDN.equals(c.getSubjectDN()))
            return c;
        }
        return null;
      }

      /**
       * Only the first CRL whose issuer DN equals the certificate's issuer DN is used. Each entry
       * is cast to X509CRLObject, so any other CRL type raises ClassCastException.
       */
      private static X509CRLObject findCrl(CRL[] crls, X509Certificate cert) {
        for (CRL crl : crls) {
          X509CRLObject x509Crl = (X509CRLObject) crl;
          if (x509Crl.getIssuerDN().equals(cert.getIssuerDN()))
            return x509Crl;
        }
        return null;
      }
}
