package tradesign.pki.oss.pkix;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/** Stand-in for the PKI toolkit's algorithm identifier, which no registry serves: the digest OIDs a time-stamp request names. */
public class AlgorithmIdentifier extends org.bouncycastle.asn1.x509.AlgorithmIdentifier {
	public static final AlgorithmIdentifier id_sha1 = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
	public static final AlgorithmIdentifier id_sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
	public static final AlgorithmIdentifier id_sha384 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384);
	public static final AlgorithmIdentifier id_sha512 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);

	private AlgorithmIdentifier(ASN1ObjectIdentifier oid) {
		super(oid);
	}
}
