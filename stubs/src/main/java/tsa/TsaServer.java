package tsa;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a time-stamping authority (RFC 3161 over HTTP): answers a POSTed
 * application/timestamp-query with an application/timestamp-reply signed by the key and
 * certificate it is given (the certificate needs a critical timeStamping extended key usage).
 * Started with a user and password, it answers 401 to requests without those Basic credentials.
 * It listens on the loopback address only.
 */
public class TsaServer {
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");

	/** Starts the server on port (0: a free one) and returns it; stop it with stop(0). */
	public static HttpServer start(int port, PrivateKey key, X509Certificate cert, String user, String password)
			throws Exception {
		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				POLICY);
		tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
		String auth = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Serials count from 1 again on every start, so tokens from two runs can share a serial
		// number, unlike a real time-stamping authority, which keeps them unique.
		AtomicLong serial = new AtomicLong();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
				if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				byte[] reply;
				try {
					reply = respGen.generate(new TimeStampRequest(in.readAllBytes()),
							BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
				} catch (Exception e) {
					exchange.sendResponseHeaders(400, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, reply.length);
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	/** Arguments: port, PKCS#12 key store, its password, and optionally the user and password to require. */
	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		String alias = ks.aliases().nextElement();
		HttpServer server = start(Integer.parseInt(args[0]), (PrivateKey) ks.getKey(alias, args[2].toCharArray()),
				(X509Certificate) ks.getCertificate(alias), args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("TSA listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
