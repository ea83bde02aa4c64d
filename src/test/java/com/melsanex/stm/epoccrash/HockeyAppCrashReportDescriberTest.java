/*
 * Checks that the crash description is a JSON object carrying the app log. The log is gzipped,
 * encrypted with AES-256 in CBC mode, and sent with an RSA-wrapped key. Because the AES key is
 * random, the test puts a provider that returns only known bytes at the top of the provider list
 * while the description is built. It then rebuilds the key itself, decrypts the blob with the IV
 * from the description, and reads the log back.
 */
package com.melsanex.stm.epoccrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanex.epocutil.EPOCConfigureLog4J;
import com.melsanex.epocutil.EPOCFileUtils;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppCrashReportDescriberTest {

	/** Random bytes the test knows, so it can undo the AES step the receiver undoes with its RSA key. */
	public static class KnownRandom extends SecureRandomSpi {
		@Override
		protected void engineSetSeed(byte[] seed) {
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			// Each requested byte is 0x5A, so a 32-byte AES key drawn from this source is 32
			// copies of that byte.
			Arrays.fill(bytes, (byte) 0x5A);
		}

		@Override
		protected byte[] engineGenerateSeed(int n) {
			byte[] b = new byte[n];
			engineNextBytes(b);
			return b;
		}
	}

	@Test
	public void descriptionCarriesTheLogGzippedUnderAesWithRsaWrappedKey() throws Exception {
		// The log is written before the description is built so its lines end up in the blob.
		EPOCFileUtils.saveStringToFile(EPOCConfigureLog4J.getAbsoluteLogPath(), "crash line 1\ncrash line 2\n");
		Provider known = new Provider("KnownRandom", 1.0, "test randomness") {
		};
		known.put("SecureRandom.Known", KnownRandom.class.getName());
		// Position 1 makes this the most preferred provider, so a default SecureRandom picks the
		// known source.
		Security.insertProviderAt(known, 1);
		JSONObject d;
		try {
			d = new JSONObject(HockeyAppCrashReportDescriber.getDescription());
		} finally {
			// Removed in finally so later code never draws fixed bytes, even if getDescription
			// throws.
			Security.removeProvider("KnownRandom");
		}
		assertEquals("gzip AES-256 RSA", d.getString("compression") + " " + d.getString("encryption") + " " + d.getString("keyEncryption"));
		byte[] key = new byte[32];
		Arrays.fill(key, (byte) 0x5A);
		// The IV is read from the description, not predicted from the known bytes.
		byte[] iv = Base64.getDecoder().decode(d.getString("AESIV"));
		// 2048-bit RSA: the wrapped key is one modulus long.
		assertEquals(256, Base64.getDecoder().decode(d.getString("keyCipher")).length);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// The decrypted bytes are gzip data, unpacked next into the blob's JSON.
		byte[] gz = aes.doFinal(Base64.getDecoder().decode(d.getString("blob")));
		JSONObject blob = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), "UTF-8"));
		// The app may log after the test wrote the file: its lines follow.
		assertTrue(blob.getString("consoleLog").startsWith("crash line 1<BR>crash line 2<BR>"));
		// With no session counts recorded, this field holds -1.
		assertEquals(-1, blob.getInt("sessionCountAllAppVersions"));
	}
}
