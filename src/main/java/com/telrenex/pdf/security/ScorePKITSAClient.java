/*
 * Implements TSAClient on top of TSPHttpClient. The constructors fix the TSA URL, optional
 * credentials, a token size estimate and a digest algorithm name. getTimeStampToken maps that name
 * to an AlgorithmIdentifier, sends the hash the caller computed, parses the response and returns
 * the token's encoding. PdfTimeStamp reads getTokenSizeEstimate and getDigestAlgorithm before it
 * calls getTimeStampToken.
 */
package com.telrenex.pdf.security;

import com.telrenex.pdf.security.exception.PdfSignatureException;
import com.telrenex.tsp.client.http.TSPHttpClient;
import com.lowagie.text.pdf.TSAClient;
import com.oss.asn1.DecodeFailedException;
import com.oss.asn1.DecodeNotSupportedException;
import com.oss.asn1.EncodeFailedException;
import com.oss.asn1.EncodeNotSupportedException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import tradesign.pki.asn1.exception.ASN1ChoiceException;
import tradesign.pki.oss.pkix.AlgorithmIdentifier;
import tradesign.pki.oss.tsp.TSPTimeStampResp;
import tradesign.pki.oss.tsp.TSPTimeStampToken;
import tradesign.pki.pkcs.PKCSException;

public class ScorePKITSAClient
    implements TSAClient
{
    protected String tsaURL;
    protected String tsaUsername;
    protected String tsaPassword;
    /**
     * Byte size that callers reserve for the token. PdfTimeStamp allots twice this plus two hex
     * characters in /Contents, so the default 4096 gives 8194, and it rejects a returned token
     * longer than this value with "Not enough space".
     */
    protected int tokSzEstimate;
    /**
     * PdfTimeStamp also passes this to MessageDigest.getInstance, so it must be a name the JCA
     * accepts as well as one mapped in getTimeStampToken.
     */
    protected String digestAlgorithm;
    private static final String defaultDigestAlgorithm = "SHA-256";

    /**
     * time-stamp token 서버 종류
     */
    static final int pkix = 0;
    static final int old = 1;
    static final int pkcs = 2;
    static final int new_spring_service = 3;
    private static final int tsaSource = 4;



    private static final int TOKEN_SIZE_EST = 4096; // 타임스탬프의 예상 토큰사이즈

    /**
     * This and the three-argument constructor leave missing credentials as null and use
     * TOKEN_SIZE_EST and "SHA-256" for the estimate and algorithm.
     */
    public ScorePKITSAClient(String url) {
        this(url, null, null, TOKEN_SIZE_EST, defaultDigestAlgorithm);
    }

    public ScorePKITSAClient(String url, String username, String password) {
        this(url, username, password, TOKEN_SIZE_EST, defaultDigestAlgorithm);
    }

    public ScorePKITSAClient(String url, String username, String password, int tokSzEstimate, String digestAlgorithm) {
        this.tsaURL = url;
        this.tsaUsername = username;
        this.tsaPassword = password;
        this.tokSzEstimate = tokSzEstimate;
        this.digestAlgorithm = digestAlgorithm;
    }

    public int getTokenSizeEstimate() {
        return tokSzEstimate;
    }

    /** 해시 알고리즘 이름을 반환한다. */
    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    /** TSA에 TimeStampToken을 요청/발급받고 인코딩된 TimeStampToken을 반환한다. */
    public byte[] getTimeStampToken(byte[] imprint) throws KeyManagementException, UnrecoverableKeyException,
                                                           NoSuchAlgorithmException, KeyStoreException,
                                                           EncodeFailedException, DecodeFailedException,
                                                           NoSuchProviderException, PKCSException, IOException,
                                                           EncodeNotSupportedException, DecodeNotSupportedException,
                                                           ASN1ChoiceException, URISyntaxException, PdfSignatureException {

        TSPHttpClient tsaClient = new TSPHttpClient(tsaURL);

        AlgorithmIdentifier hashAlgorithm = null;

        // Matching ignores case. The default "SHA-256" meets no branch because only "SHA256" is
        // listed for that hash, so it reaches the else and still selects id_sha256, as does any
        // unrecognised name.
        if (getDigestAlgorithm().equalsIgnoreCase("SHA1") || getDigestAlgorithm().equalsIgnoreCase("SHA-1")) {
            hashAlgorithm = AlgorithmIdentifier.id_sha1;
        } else if (getDigestAlgorithm().equalsIgnoreCase("SHA256")) {
            hashAlgorithm = AlgorithmIdentifier.id_sha256;
        } else if (getDigestAlgorithm().equalsIgnoreCase("SHA384") || getDigestAlgorithm().equalsIgnoreCase("SHA-384")) {
            hashAlgorithm = AlgorithmIdentifier.id_sha384;
        } else if (getDigestAlgorithm().equalsIgnoreCase("SHA512") || getDigestAlgorithm().equalsIgnoreCase("SHA-512")) {
            hashAlgorithm = AlgorithmIdentifier.id_sha512;
        } else {
            hashAlgorithm = AlgorithmIdentifier.id_sha256;
        }

        // Credentials are passed as given, null included, as they are after the one-argument
        // constructor.
        tsaClient.setUser(tsaUsername, tsaPassword);
        // The imprint is the digest the caller computed with getDigestAlgorithm, paired with the
        // identifier chosen above.
        tsaClient.setTSPTimeStampRequestByHashedBytes(hashAlgorithm, imprint);

        tsaClient.execute();

        // The response body is parsed only after execute() has run, and the token is then taken
        // from the parsed response.
        TSPTimeStampResp resp = new TSPTimeStampResp(tsaClient.getResponseContent());
        TSPTimeStampToken token = resp.getTimeStampToken();

        // Any failure while encoding is wrapped in PdfSignatureException, with the original as
        // cause and its text appended to the message.
        try {
            return token.encode();
        } catch (Exception e) {
            String errMsg = "TimeStampToken 인코딩 중 오류 발생!"+ "\n"+ e.toString();
                    throw new PdfSignatureException(errMsg, e);
        }
    }



}
