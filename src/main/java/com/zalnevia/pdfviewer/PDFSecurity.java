/*
 * Computes the password with one MD5 pass over the three values joined by slashes, so the same
 * inputs always give the same password. Each of the 16 digest bytes becomes two hex digits, so the
 * result is always 32 characters.
 */
package com.zalnevia.pdfviewer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the user password of an issue's page PDFs from the issue's server challenge.
 */
public class PDFSecurity {

	/**
	 * @return lowercase hex MD5 of "publicationId/issueId/challenge" (UTF-8)
	 */
	public static String getPassword(String publicationId, String issueId, String challenge) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(publicationId + "/" + issueId + "/" + challenge).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a Byte as unsigned: byte -1 gives ff and byte 5 gives 05.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
