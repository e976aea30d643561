// Stand-in for the identity/sign-in SDK: reads the application's certificate (PEM with key file, or PKCS#12).
package com.ca.eiam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class SafeCertificateReader {

	/**
	 * Reads a PEM certificate. Without certificate files the stand-in signs the application in as
	 * the certificate identity of its directory file, so missing files are accepted.
	 */
	public static SafeCertificate readPEM(String certFile, String keyFile) throws SafeException {
		if (certFile == null || !new File(certFile).isFile()) {
			return new SafeCertificate(certFile, null);
		}
		if (keyFile != null && keyFile.length() > 0 && !new File(keyFile).isFile()) {
			throw new SafeException(SafeContext.BAD_REQUEST, "key file not found: " + keyFile);
		}
		InputStream in = null;
		try {
			in = new FileInputStream(certFile);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			return new SafeCertificate(certFile, commonName(cert));
		} catch (Exception e) {
			throw new SafeException(SafeContext.BAD_REQUEST, "cannot read certificate " + certFile + ": " + e.getMessage());
		} finally {
			close(in);
		}
	}

	public static SafeCertificate readP12(String file, String password) throws SafeException {
		if (file == null || !new File(file).isFile()) {
			return new SafeCertificate(file, null);
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password == null ? new char[0] : password.toCharArray());
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				Certificate c = ks.getCertificate(e.nextElement());
				if (c instanceof X509Certificate) {
					return new SafeCertificate(file, commonName((X509Certificate) c));
				}
			}
			return new SafeCertificate(file, null);
		} catch (Exception e) {
			throw new SafeException(SafeContext.BAD_REQUEST, "cannot read certificate " + file + ": " + e.getMessage());
		} finally {
			close(in);
		}
	}

	private static String commonName(X509Certificate cert) {
		String dn = cert.getSubjectX500Principal().getName();
		for (String part : dn.split(",")) {
			if (part.trim().toUpperCase().startsWith("CN=")) {
				return part.trim().substring(3);
			}
		}
		return dn;
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			// nothing left to do
		}
	}
}
