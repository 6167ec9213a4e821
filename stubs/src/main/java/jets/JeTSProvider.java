package jets;

import java.security.Provider;

/**
 * Stand-in for the commercial "JeTS" JCE provider, which no registry serves. It offers the
 * message digests the library looks up by provider name, each BouncyCastle's implementation.
 * Callers register it with Security.addProvider(new JeTSProvider()).
 */
public class JeTSProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public JeTSProvider() {
		super("JeTS", "1.0", "Stand-in JeTS provider (BouncyCastle digests)");
		for (String bits : new String[] { "1", "256", "384", "512" }) {
			String name = "SHA-" + bits;
			put("MessageDigest." + name, "org.bouncycastle.jcajce.provider.digest.SHA" + bits + "$Digest");
			put("Alg.Alias.MessageDigest.SHA" + bits, name);
		}
	}
}
