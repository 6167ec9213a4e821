package tradesign.pki.oss.tsp;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

import com.oss.asn1.DecodeFailedException;

/** Stand-in for the PKI toolkit's RFC 3161 time-stamp response, which no registry serves, parsed by BouncyCastle. */
public class TSPTimeStampResp {
	private final TimeStampResponse resp;

	public TSPTimeStampResp(byte[] der) throws DecodeFailedException, IOException {
		try {
			resp = new TimeStampResponse(der);
		} catch (TSPException | IllegalArgumentException e) {
			throw new DecodeFailedException("not a time-stamp response", e);
		}
	}

	/** The granted token, null when the TSA refused. */
	public TSPTimeStampToken getTimeStampToken() throws DecodeFailedException, IOException {
		return resp.getTimeStampToken() == null ? null : new TSPTimeStampToken(resp.getTimeStampToken().getEncoded());
	}
}
