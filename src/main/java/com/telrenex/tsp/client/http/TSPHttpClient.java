package com.telrenex.tsp.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.tsp.TimeStampRequestGenerator;

import tradesign.pki.oss.pkix.AlgorithmIdentifier;

/**
 * RFC 3161 TSA에 HTTP로 타임스탬프를 요청한다.
 */
public class TSPHttpClient {
	private final String url;
	private String user;
	private String password;
	private byte[] request;
	private byte[] responseContent;

	/**
	 * @param url
	 *            TSA URL
	 */
	public TSPHttpClient(String url) {
		this.url = url;
	}

	/**
	 * TSA 접속 계정 설정. user가 null이면 인증 정보를 보내지 않는다.
	 * 
	 * @param user
	 *            TSA ID
	 * @param password
	 *            TSA Password
	 */
	public void setUser(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * 해시값으로 타임스탬프 요청 생성 (인증서 포함 요청, 임의의 nonce).
	 * 
	 * @param hashAlgorithm
	 *            해시 알고리즘
	 * @param hash
	 *            타임스탬프를 받을 해시값
	 */
	public void setTSPTimeStampRequestByHashedBytes(AlgorithmIdentifier hashAlgorithm, byte[] hash)
			throws IOException {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		// The nonce is a random value from 0 to 2^64-1. The certificate request asks the TSA to
		// put its certificate in the token so verifiers can find it.
		request = gen.generate(hashAlgorithm.getAlgorithm(), hash, new BigInteger(64, new SecureRandom()))
				.getEncoded();
	}

	/**
	 * 요청을 application/timestamp-query로 POST 한다.
	 * 
	 * @throws IOException
	 *             접속 실패 또는 HTTP 200이 아닌 응답
	 */
	public void execute() throws IOException {
		// The request must already have been built by setTSPTimeStampRequestByHashedBytes.
		HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		if (user != null)
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = con.getOutputStream()) {
			out.write(request);
		}
		int status = con.getResponseCode();
		// Only exactly 200 is accepted. The error body is not read, and a refused login fails
		// here.
		if (status != 200)
			throw new IOException("TSA 응답 오류: HTTP " + status);
		try (InputStream in = con.getInputStream()) {
			// The reply is stored unparsed; checking it is left to the caller.
			responseContent = in.readAllBytes();
		}
	}

	/** TSA 응답 바이트. */
	public byte[] getResponseContent() {
		return responseContent;
	}
}
