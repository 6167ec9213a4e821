package tradesign.util;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the PKI toolkit's I/O helper, which no registry serves. */
public class IOUtil {
	public static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// quietly: the stream is no longer needed
		}
	}
}
