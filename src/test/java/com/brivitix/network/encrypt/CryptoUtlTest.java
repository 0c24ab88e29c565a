/*
 * Round-trips text through CryptoUtl both with and without a key. It also checks
 * SecureQueryString's output by URL-decoding it and decrypting it with CryptoUtl.
 */
package com.brivitix.network.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URLDecoder;

import org.junit.Test;

public class CryptoUtlTest {

	@Test
	public void encryptThenDecryptGivesTheTextBackWithAndWithoutAKey() throws Exception {
		// The text has non-ASCII letters as well as '=' and '&', so both the character encoding
		// and the query separators must survive the round trip.
		String text = "o=getstreamtracks&a1=Ünïcode title&";
		assertEquals(text, CryptoUtl.decrypt(CryptoUtl.encrypt(text)));
		assertEquals(text, CryptoUtl.decrypt(CryptoUtl.encrypt(text, "session-key"), "session-key"));
		// The two ciphertexts differ, which shows the key really changes the output.
		assertNotEquals(CryptoUtl.encrypt(text), CryptoUtl.encrypt(text, "session-key"));
	}

	@Test
	public void secureQueryStringSerializesItsPairsEncryptedUnderItsKeyAndReadsThemBack() throws Exception {
		SecureQueryString withoutKey = new SecureQueryString();
		withoutKey.add("fileid", "42");
		String sent = withoutKey.toString();
		assertNotNull(sent);
		assertEquals("fileid=42&", CryptoUtl.decrypt(URLDecoder.decode(sent, "UTF-8")));

		SecureQueryString withKey = new SecureQueryString("", "session-key");
		withKey.add("o", "getcoverart");
		assertEquals("o=getcoverart&",
				CryptoUtl.decrypt(URLDecoder.decode(withKey.toString(), "UTF-8"), "session-key"));

		// read back through the constructor, the pairs are there again
		SecureQueryString readBack = new SecureQueryString(URLDecoder.decode(withKey.toString(), "UTF-8"), "session-key");
		// Parsing the decoded string with the same key and serializing it again gives the same
		// single pair.
		assertEquals("o=getcoverart&",
				CryptoUtl.decrypt(URLDecoder.decode(readBack.toString(), "UTF-8"), "session-key"));
	}
}
