/*
 * Checks VegaCipher with a fresh 1024-bit RSA pair from each pair() call. The public half goes in
 * as deflated UTF-8 text of hex modulus and hex exponent joined by "|", and the private half as
 * two hex strings. The tests cover encryption in both directions, magic tokens bound to one
 * action, and refusal of key text without an exponent.
 */
package mobi.mivino.vega.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VegaCipherTest {
	private static VegaCipher[] pair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		java.security.KeyPair kp = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		// With the JDK's usual public exponent 65537, the text after the bar is "10001".
		out.write((pub.getModulus().toString(16) + "|" + pub.getPublicExponent().toString(16)).getBytes("UTF-8"));
		out.close();
		return new VegaCipher[] { new VegaCipher(bytes.toByteArray(), true),
				new VegaCipher(priv.getModulus().toString(16), priv.getPrivateExponent().toString(16), false) };
	}

	@Test
	public void deflatedPublicKeyEncryptsForThePrivateKey() throws Exception {
		VegaCipher[] c = pair();
		assertEquals("user\tpass", c[1].decrypt(c[0].encrypt("user\tpass")));
		// and the other way, as the server signs its tokens
		assertEquals("session-7", c[0].decrypt(c[1].encrypt("session-7")));
	}

	@Test
	public void magicTokenIsVerifiedOnlyForItsAction() throws Exception {
		VegaCipher[] c = pair();
		String magic = c[0].createMagicToken("hello");
		assertTrue(c[1].verifyMagicToken(magic, "hello"));
		assertFalse(c[1].verifyMagicToken(magic, "login"));
		// An empty token is expected to give false, not an exception.
		assertFalse(c[1].verifyMagicToken("", "hello"));
		try {
			// A token made for a different pair's key must throw IOException rather than return
			// false.
			pair()[1].verifyMagicToken(magic, "hello");
			fail("a token of another key must not open");
		} catch (IOException e) {
		}
	}

	@Test(expected = IOException.class)
	public void keyWithoutExponentIsRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		out.write("abcdef".getBytes("UTF-8"));
		out.close();
		new VegaCipher(bytes.toByteArray(), true);
	}
}
