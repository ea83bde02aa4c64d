package com.melsanex.epocutil.epoccrypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS#5 padding, under a random key and IV made for each instance.
 * Failures come out as RuntimeException.
 */
public class AESEncrypter {

	private final byte[] key = new byte[32];
	private final byte[] iv = new byte[16];

	public AESEncrypter() {
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		random.nextBytes(iv);
	}

	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("AES encryption failed", e);
		}
	}

	public byte[] getRawAESKey() {
		return key;
	}

	public byte[] getRawAESIV() {
		return iv;
	}
}
