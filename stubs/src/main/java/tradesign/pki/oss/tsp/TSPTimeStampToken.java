package tradesign.pki.oss.tsp;

import java.io.IOException;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import com.oss.asn1.DecodeFailedException;

/** Stand-in for the PKI toolkit's RFC 3161 time-stamp token, which no registry serves, parsed by BouncyCastle. */
public class TSPTimeStampToken {
	private final TimeStampToken token;

	public TSPTimeStampToken(byte[] der) throws DecodeFailedException, IOException {
		try {
			token = new TimeStampToken(ContentInfo.getInstance(der));
		} catch (TSPException | IllegalArgumentException e) {
			throw new DecodeFailedException("not a time-stamp token", e);
		}
	}

	/** The token's DER encoding. */
	public byte[] encode() throws IOException {
		return token.getEncoded();
	}
}
