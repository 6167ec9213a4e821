/*
 * Loads the first key of a PKCS#12 key store, sets up a visible, time-stamped signature on page 1
 * of the input PDF, signs the authenticated attributes with SHA256withRSA outside the library, and
 * embeds the result as field Signature1. The calls run in a fixed order: getContentHash, then
 * getPkcs7AuthAttr, then getPkcs7BySignature, then makeByPkcs7. The output bytes are read only
 * after the last of these.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.telrenex.pdf.security.PdfPkcs7;

import jets.JeTSProvider;

/**
 * Signs a PDF visibly, with a signature time-stamp, through PdfPkcs7, writes it beside the input
 * as NAME-signed.pdf, then verifies it. Arguments: PDF, PKCS#12 key store, its password, PNG, TSA URL.
 */
public class SignExample {
	public static void main(String[] args) throws Exception {
		Security.addProvider(new JeTSProvider());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		// Only the first alias is used, and the store password also unlocks the key.
		String alias = ks.aliases().nextElement();
		PrivateKey key = (PrivateKey) ks.getKey(alias, args[2].toCharArray());

		PdfPkcs7 pkcs7 = new PdfPkcs7(new PdfReader(Files.readAllBytes(Paths.get(args[0]))), true);
		pkcs7.setSigner(ks.getCertificate(alias).getEncoded(), key);
		pkcs7.setVisibleSignature(Image.getInstance(Files.readAllBytes(Paths.get(args[3]))), 1, new Rectangle(50, 700, 110, 760));
		pkcs7.setVisibleText("Signed by " + alias + "\nwith a time-stamp", new Font(10), new Rectangle(120, 700, 320, 760));
		pkcs7.setTSAInfo(args[4], null, null, "SHA-256");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] hash = pkcs7.getContentHash(out, "Signature1", "SHA-256");
		byte[] authAttr = pkcs7.getPkcs7AuthAttr(hash, "SHA-256");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		// The key signs the attribute bytes, not the content hash; both go unchanged into
		// getPkcs7BySignature.
		signature.update(authAttr);
		pkcs7.makeByPkcs7(pkcs7.getPkcs7BySignature(hash, authAttr, signature.sign(), "RSA"));
		// The suffix goes at the end after a final lowercase .pdf is removed: report.pdf and
		// report both become report-signed.pdf, but REPORT.PDF becomes REPORT.PDF-signed.pdf.
		Path signed = Paths.get(args[0].replaceFirst("(\\.pdf)?$", "-signed.pdf"));
		Files.write(signed, out.toByteArray());
		System.out.println("wrote " + signed);

		PdfPkcs7 check = new PdfPkcs7(new PdfReader(Files.readAllBytes(signed)));
		System.out.println("verify: " + check.verify("Signature1"));
		System.out.println("verifyTimestampImprint: " + check.verifyTimestampImprint("Signature1"));
	}
}
