package tradesign.pki.pkcs;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/** Stand-in for the PKI toolkit's encrypted PKCS#8 key, which no registry serves, decrypted by BouncyCastle. */
public class EncPrivateKeyInfo {
	private final PKCS8EncryptedPrivateKeyInfo info;

	public EncPrivateKeyInfo(byte[] der) throws IOException {
		info = new PKCS8EncryptedPrivateKeyInfo(der);
	}

	/** The private key; a wrong password throws. */
	public PrivateKey decrypt(char[] password) throws Exception {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		return new JcaPEMKeyConverter().setProvider(bc).getPrivateKey(info.decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(password)));
	}
}
