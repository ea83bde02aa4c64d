/*
 * Builds the crash description: a JSON with unknown session counts and the log file's text is
 * gzipped and encrypted with AES. It is then wrapped in an outer JSON with the RSA-encrypted AES
 * key, the IV, and labels naming each step, all binary parts in Base64. getDescription is the only
 * public method and the private helpers fill the inner JSON. JSON and runtime failures are logged
 * rather than thrown, so a JSON string is still returned.
 */
package com.melsanex.stm.epoccrash;

import com.melsanex.epocutil.Base64;
import com.melsanex.epocutil.EPOCConfigureLog4J;
import com.melsanex.epocutil.EPOCFileUtils;
import com.melsanex.epocutil.epoccrypto.AESEncrypter;
import com.melsanex.epocutil.epoccrypto.RSAEncrypter;
import com.melsanex.logger.EPOCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HockeyAppCrashReportDescriber {
	public static final int VALUE_CONTENT_VERSION_1 = 11;

	public static final String VALUE_ENCRYPTION_NONE = "none";
	public static final String VALUE_KEY_ENCRYPTION_NONE = "none";

	public static final String VALUE_COMPRESSION_NONE = "none";
	public static final String VALUE_COMPRESSION_GZIP = "gzip";
	public static final String VALUE_ENCRYPTION_AES256 = "AES-256";
	public static final String VALUE_KEY_ENCRYPTION_RSA = "RSA";

	public static final String VALUE_PLATFORM_ANDROID = "iOS";
	public static final String HOCKEYAPP_APP_ID_PRODUCTION = "HOCKEYAPP_APP_ID_PRODUCTION_PLACEHOLDER";
	public static final String HOCKEYAPP_APP_ID_INHOUSE = "HOCKEYAPP_APP_ID_INHOUSE_PLACEHOLDER";
	public static String HOCKEYAPP_URL_BASE = "https://rink.hockeyapp.net/api/2/apps/";
	public static String HOCKEYAPP_URL_CRASHES = "/crashes";

	/*
	 * The blob is the following json before compression, encryption and
	 * base 64: { "sessionCountAllAppVersions": -1,
	 * "sessionCountCurrentAppVersion": -1, "consoleLog": "...<BR>..." }
	 */

	public static final String KEY_SESSION_COUNT_ALL = "sessionCountAllAppVersions";
	public static final String KEY_SESSION_COUNT_CURRENT = "sessionCountCurrentAppVersion";
	public static final String KEY_CONSOLE_LOG = "consoleLog";

	public static final String KEY_AESIV = "AESIV";
	public static final String KEY_BLOB = "blob";
	public static final String KEY_COMPRESSION = "compression";
	public static final String KEY_CONTENT_VERSION = "contentVersion";
	public static final String KEY_ENCRYPTION = "encryption";
	public static final String KEY_KEY_CIPHER = "keyCipher";
	public static final String KEY_KEY_ENCRYPTION = "keyEncryption";
	public static final String KEY_PLATFORM = "platform";

	// This is the single public static entry point to this class
	public static String getDescription() {
		// Created outside the try so it can be returned after a failure; since every put comes
		// after compression and encryption, a failure there yields "{}".
		JSONObject json = new JSONObject();
		try {
			final JSONObject privateJson = generatePrivateJson();
			final String privateData = privateJson.toString();
			// compress
			ByteArrayInputStream bais = null;
			GZIPOutputStream gzos = null;
			ByteArrayOutputStream baos = null;
			byte[] compressedObject = null;
			try {
				// Now we have a string to compress
				byte[] data = privateData.getBytes("UTF-8");
				bais = new ByteArrayInputStream(data);
				baos = new ByteArrayOutputStream();
				gzos = new GZIPOutputStream(baos);
				byte[] buf = new byte[1024];
				int len;
				// Copies the bytes through a 1024-byte buffer; read returns -1 at the end, which
				// stops the loop.
				while ((len = bais.read(buf)) > 0) {
					gzos.write(buf, 0, len);
				}
				bais.close();
				// finish writes the remaining deflated data and the gzip trailer, so toByteArray
				// must come after it or the output would be cut short.
				gzos.finish();
				gzos.close();
				compressedObject = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				// Turned into a RuntimeException so the outer catch logs it and the description
				// comes back empty.
				throw new RuntimeException("Unable to compress console log");
			} finally {
				try {
					bais.close();
					gzos.close();
					baos.close();
				} catch (IOException e) {
					EPOCLogger.e(e);
				}
			}
			// encrypt
			AESEncrypter aesEncrypter = new AESEncrypter();
			// The blob is only readable with this encrypter's raw key and IV, which is why both
			// are read from it below.
			byte[] blobBytes = aesEncrypter.encrypt(compressedObject);
			// encrypt the AES key
			RSAEncrypter rsaEncrypter = new RSAEncrypter();
			// The AES key is sent only in RSA-encrypted form, while the IV is sent merely
			// Base64-encoded.
			byte[] keyCipherBytes = rsaEncrypter.encrypt(aesEncrypter
					.getRawAESKey());
			// base64 everything
			final String blob = Base64.encodeBytes(blobBytes);
			final String aesiv = Base64.encodeBytes(aesEncrypter.getRawAESIV());
			final String keyCipher = Base64.encodeBytes(keyCipherBytes);
			// generate results
			json.put(KEY_PLATFORM, VALUE_PLATFORM_ANDROID);
			json.put(KEY_CONTENT_VERSION, VALUE_CONTENT_VERSION_1);
			json.put(KEY_BLOB, blob);
			json.put(KEY_COMPRESSION, VALUE_COMPRESSION_GZIP);
			json.put(KEY_AESIV, aesiv);
			json.put(KEY_ENCRYPTION, VALUE_ENCRYPTION_AES256);
			json.put(KEY_KEY_CIPHER, keyCipher);
			json.put(KEY_KEY_ENCRYPTION, VALUE_KEY_ENCRYPTION_RSA);
		} catch (JSONException e) {
			EPOCLogger
					.d("Unable to construct the HockeyApp crash report JSON; may not contain all the data we want it to.",
							e);
		} catch (RuntimeException e) {
			EPOCLogger
					.d("Unable to generate crash report description string.  It will be empty.");
		}
		return json.toString();
	}

	// ---------- Assist in creating the above public entry point ----------

	private static JSONObject generatePrivateJson() {
		JSONObject json = new JSONObject();
		// Each helper catches its own JSONException, so one missing field does not stop the other
		// from being added.
		storeSessionCountersInJson(json);
		storeConsoleLogInJson(json);
		return json;
	}

	private static void storeConsoleLogInJson(final JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			String log = EPOCFileUtils.readFileToString(EPOCConfigureLog4J
					.getAbsoluteLogPath());
			// Newlines become <BR> so the whole log sits on one line inside the JSON string.
			log = log.replace("\n", "<BR>");
			json.put(KEY_CONSOLE_LOG, log);
		} catch (JSONException e) {
			EPOCLogger
					.d("Unable to add console log to the HockeyApp crash report JSON.",
							e);
		}
	}

	// Session counts are always reported as unknown (-1).
	private static void storeSessionCountersInJson(final JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			json.put(KEY_SESSION_COUNT_ALL, -1);
			json.put(KEY_SESSION_COUNT_CURRENT, -1);
		} catch (JSONException e) {
			EPOCLogger
					.d("Unable to add session counts to the HockeyApp crash report JSON.",
							e);
		}
	}
}
