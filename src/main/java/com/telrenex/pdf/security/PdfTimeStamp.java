package com.telrenex.pdf.security;

import com.telrenex.pdf.security.exception.PdfSignatureException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.TransformMatrix;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.oss.asn1.DecodeFailedException;
import com.oss.asn1.DecodeNotSupportedException;
import com.oss.asn1.EncodeFailedException;
import com.oss.asn1.EncodeNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.x509.util.StreamParsingException;

import tradesign.pki.asn1.exception.ASN1ChoiceException;
import tradesign.pki.oss.tsp.TSPTimeStampToken;
import tradesign.pki.pkcs.PKCSException;
import tradesign.util.IOUtil;

/** 문서 타임스탬프 PDF 문서 서명/검증을 담당한다. */
public class PdfTimeStamp {
	private PdfPkcs7 pkcs7;

	/**
	 * 문서 타임스탬프 추가/검증을 수행할 PDF 문서 정보를 담는다. (입력 파일에 대한 여러 정보들에 대한 파라미터 역할을 한다.)
	 */
	public PdfTimeStamp(PdfReader reader, boolean append) {
		// With append true the timestamp is added as a new revision, so earlier signatures keep
		// their byte ranges.
		pkcs7 = new PdfPkcs7(reader, append);
	}
	public PdfTimeStamp(PdfReader reader) {
		pkcs7 = new PdfPkcs7(reader);
	}

	/** 기본적으로는 필요 없으나, 옵션으로 시각화 서명에 텍스트를 포함할때 사용 */
	public void setVisibleText(String text, Font font, Rectangle textRect) {
		pkcs7.setVisibleText(text, font, textRect);
	}
	/**
	 * 타임스탬프 시각화(Visible) 정보 설정<br>	
	 * <br>	 
	 * null로 입력된 부분은 PdfSignatureAppearence에서 셋팅된 값을 그대로 사용.<br>
	 * 따라서 이 메서드를 사용하지 않을경우 타임스탬프는 PdfSignatureAppearence에서 정의된 설정대로 사용자경험상 나타나지 않는다.(시그니처 필드만 존재하는 형태)<br>
	 * 
	 * @param image : 타임스탬프 이미지  
	 * @param page : 페이지지정(0=no visible, 1>= page number), <b>1부터 시작</b> 
	 * @param rect : x, y, width, Height
	 */
	public void setVisibleSignature(Image image, int page, Rectangle rect) {
		pkcs7.setVisibleSignature(image, page, rect);
	}
	/**
	 * TSA 접속 정보를 설정함
	 * @param url : tsa url (required)
	 * @param username : username
	 * @param password : password
	 * @param digAlgo : 해쉬 알고리즘(SHA1, SHA-1등)
	 */
	public void setTSAInfo(String url, String username, String password, String digAlgo) {
		pkcs7.setTSAInfo(url, username, password, digAlgo);
	}
	/**
	 * 문서 인증 레벨 설정<br>
	 * <br>	 
	 * @param certLevel : 인증 레벨 
	 */
	public void setCertificationLevel(int certLevel) {
		pkcs7.setCertificationLevel(certLevel);
	}
	/**
	 * 문서 타임스탬프의 서명자 인증서 추출을 수행함
	 */
	public X509Certificate getSigningCertificate(String sigName) throws CertificateEncodingException, CertificateException,
	DecodeFailedException, DecodeNotSupportedException, IOException, StreamParsingException {
		return pkcs7.getSigningCertificate(sigName);
	}
	/**
	 * 문서 타임스탬프 토큰 존재 여부 확인
	 */
	public boolean hasTimeStampToken(String sigName) throws DecodeFailedException, EncodeFailedException, DecodeNotSupportedException,
	IOException, PKCSException, EncodeNotSupportedException{
		return pkcs7.hasTimeStampToken(sigName);
	}
	/**
	 * 문서 타임스탬프의 타임스탬프 토큰 추출을 수행함
	 */
	public TSPTimeStampToken getTimeStampToken(String sigName) throws DecodeFailedException, EncodeFailedException, DecodeNotSupportedException,
	IOException, PKCSException, EncodeNotSupportedException {
		return pkcs7.getTimeStampToken(sigName);
	}
	/**
	 * 문서 타임스탬프의 타임스탬프 토큰 인증서 추출을 수행함
	 */
	public X509Certificate getTimeStampTokenCertificate(String sigName) throws PKCSException, EncodeFailedException, EncodeNotSupportedException,
	DecodeFailedException, DecodeNotSupportedException, IOException, CertificateEncodingException, StreamParsingException {
		return pkcs7.getTimeStampTokenCertificate(sigName);
	}
	/**
	 * 문서 타임스탬프의 타임스탬프 시간 추출을 수행함
	 */
	public Date getTimeStampDate(String sigName) throws DecodeFailedException, EncodeFailedException, DecodeNotSupportedException,
	IOException, PKCSException, EncodeNotSupportedException {
		return pkcs7.getTimeStampDate(sigName);
	}
	/**
	 * /DocTimeStamp 타임스탬프 및 해당 인증서의 유효성을 검증함
	 */
	public boolean verify(String sigName) throws NoSuchAlgorithmException {
		return pkcs7.verifyTimestamp(sigName);
	}
	/**
	 * /DocTimeStamp 타임스탬프 자체이 무결성검증(타임스탬프 토큰에 담긴 해시값과 입력된 바이너리의 해시값을 비교) 
	 */
	public boolean verifyTimestampImprint(String sigName) throws NoSuchAlgorithmException {
		return pkcs7.verifyTimestampImprint(sigName);
	}
	/**
	 * PDF 서명/타임스탬프 추가전 버전 추출
	 */
	public void extractRevision(OutputStream os, String sigName) throws IOException {
		pkcs7.extractRevision(os, sigName);
	}

	/**
	 * 타임스탬프의 layer1의 변환 행렬을 설정한다.	 
	 */
	public void setLayer1TransMatrix(TransformMatrix layer1TransMatrix) {
		pkcs7.setLayer1TransMatrix(layer1TransMatrix);
	}

	/**
	 * 타임스탬프를 입력된 파라미터와 함께 서명을 수행함
	 * TSA URL등은 클래스전역으로 사전에 셋팅되어 있어야 한다. 
	 */
	public void make(OutputStream os, String fillInSignFieldName) throws DocumentException, IOException, KeyManagementException,
			UnrecoverableKeyException, EncodeFailedException, DecodeFailedException, NoSuchAlgorithmException,
			KeyStoreException, NoSuchProviderException, PKCSException, EncodeNotSupportedException,
			DecodeNotSupportedException, ASN1ChoiceException, URISyntaxException, PdfSignatureException {
		// The TSA client comes from the settings made through setTSAInfo, so that call has to come
		// before make.
		PdfSignatureAppearance appearance = pkcs7.getSignatureAppearance(os, fillInSignFieldName);
		TSAClient tsc = pkcs7.getTSAClient();
		insertDocTimeStamp(appearance, tsc);
	}

	/** 
	 * Signature 필드에 값을 채운다.
	 * @param sap			서명추가를 수행할 객체
	 * @throws IOException 
	 * @throws DocumentException 
	 * @throws NoSuchAlgorithmException 
	 * @throws URISyntaxException 
	 * @throws KeyManagementException 
	 * @throws ASN1ChoiceException 
	 * @throws DecodeNotSupportedException 
	 * @throws EncodeNotSupportedException 
	 * @throws PKCSException 
	 * @throws NoSuchProviderException 
	 * @throws KeyStoreException 
	 * @throws DecodeFailedException 
	 * @throws EncodeFailedException 
	 * @throws UnrecoverableKeyException 
	 * @throws PdfSignatureException 
	 */
	private static void insertDocTimeStamp(PdfSignatureAppearance sap, TSAClient tsa) throws IOException, DocumentException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, EncodeFailedException, DecodeFailedException, KeyStoreException, NoSuchProviderException, PKCSException, EncodeNotSupportedException, DecodeNotSupportedException, ASN1ChoiceException, URISyntaxException, PdfSignatureException {	   

		//문서타임스탬프 그릇(dic) 크기를 선언 및 timestamptoken의 크기를 구해둔다.
		int contentEstimated = tsa.getTokenSizeEstimate(); 

		//PDF문서타임스탬프 그릇 초기화
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ETSI_RFC3161);
		dic.put(PdfName.TYPE, PdfName.DOCTIMESTAMP);
		sap.setCryptoDictionary(dic);
		HashMap<PdfName,Integer> exc = new HashMap<>();
		// Each token byte is written as two hex digits plus the two angle brackets of a hex
		// string, so the gap is 2n+2 bytes; with the 4096 default estimate that is 8194.
		exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);

		InputStream data = null;
		MessageDigest messageDigest = null;
		try {
			// preClose fixes the byte ranges and reserves the Contents gap, so getRangeStream
			// below only works after it has run.
			sap.preClose(exc);
			//PDF의 전체해시값 생성
			data = sap.getRangeStream();
			// The digest name must be one MessageDigest knows, such as "SHA-256", or getInstance
			// throws NoSuchAlgorithmException before the TSA is called.
			messageDigest = MessageDigest.getInstance(tsa.getDigestAlgorithm());
			int n = 0;
			byte buf[] = new byte[4096];
			// The loop stops at the first read that returns zero or less, so the hash covers the
			// whole signed range except the reserved Contents gap.
			while ((n = data.read(buf)) > 0) {
				messageDigest.update(buf, 0, n);
			}
		} catch (DocumentException e1) {
			throw new DocumentException(e1);
		} finally {
			if(data != null) IOUtil.closeQuietly(data);
		}
		// If preClose or getRangeStream throws, the exception leaves the method before this line,
		// so messageDigest is never null here.
		byte hash[] = messageDigest.digest();

		//TSA요청(타임스탬프서버에서 타임스탬프 토큰을 수신)
		byte[] tsToken = ((ScorePKITSAClient)tsa).getTimeStampToken(hash);

		//타임스탬프토큰을 위에서 보유하고있는 그릇크기 보다 수신한 토큰이 크면 에러발생
		if (contentEstimated < tsToken.length) {
			throw new DocumentException("Not enough space");
		}
		
		//문서타임스탬프 Content에 추가할 서명/타임스탬프 추가개체에 담음
		byte[] paddedSig = new byte[contentEstimated];
		System.arraycopy(tsToken, 0, paddedSig, 0, tsToken.length);

		PdfDictionary contentsDic = new PdfDictionary();
		contentsDic.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		//문서를 최종파일로 출력
		try {
			// close writes the Contents value into the gap reserved by preClose and finishes the
			// output stream.
			sap.close(contentsDic);
		} catch (DocumentException e) {
			throw new DocumentException(e);
		} 
	}

}
