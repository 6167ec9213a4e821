/*
 * Converts a Bouncy Castle time-stamp token to the tradesign type and parses certificate bytes
 * with Bouncy Castle's X509CertParser.
 */
package com.telrenex.pdf.security.utils;

import com.oss.asn1.DecodeFailedException;
import com.oss.asn1.DecodeNotSupportedException;
import com.oss.asn1.EncodeFailedException;
import com.oss.asn1.EncodeNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.util.StreamParsingException;

import tradesign.pki.oss.tsp.TSPTimeStampToken;
import tradesign.pki.pkcs.PKCSException;

public class Utils {
    public static TSPTimeStampToken convertToTSPTimestampToken(TimeStampToken bcToken) throws DecodeFailedException,
            EncodeFailedException, DecodeNotSupportedException, IOException, PKCSException, EncodeNotSupportedException {
        // A null token maps to null instead of an exception; otherwise the token is rebuilt by
        // decoding the Bouncy Castle encoding.
        if(bcToken==null) return null;
        return new TSPTimeStampToken(bcToken.getEncoded());
    }

    public static X509Certificate readBcCert(byte[] cert) throws CertificateEncodingException, StreamParsingException {
        X509CertParser p = new X509CertParser();
        p.engineInit(new ByteArrayInputStream(cert));

        // Only the first parsed certificate is returned; if parsing yields none, next() throws
        // NoSuchElementException.
        return (X509Certificate) p.engineReadAll().iterator().next();
    }
}
