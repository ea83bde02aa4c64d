package com.melsanex.epocutil.epoccrypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) under the crash report receiver's public key, which only its private key
 * can undo. Failures come out as RuntimeException.
 */
public class RSAEncrypter {

	// X.509 DER of the receiver's 2048-bit public key, Base64.
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwJWNFpL+yJ1b4Y6qOqQbXn/6FgxVtg2/4ZYp"
			+ "NNzQAuI+jj3cq9KXdd2bYLnPH6upq1CrP10fIas272b3mZi+sJqeYr1ttXo6756zUVWBqulsD/M28h+T"
			+ "4GVO+iZURtYxHNDnLiOmYKxqitDy+CMrkCrWzb2gF80ZrIWnV6w7m3aVh/gyCI+hM2Sb4URwn2+zPxov"
			+ "2hKk65JIJuJkkkuPl3KlY/jUMiEypnf1oEL/rgZ7QGtYGdrh9ozPQ69LNbuai6ed79CiLnc0hB2676li"
			+ "sz7Hs7Tt+BAP0prd9DyrJjDYCXAWaxJKHczRcpWVlYkotNr7lDeDBjJPHcTyVMQaeQIDAQAB";

	private final PublicKey publicKey;

	public RSAEncrypter() {
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Unable to load the RSA public key", e);
		}
	}

	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("RSA encryption failed", e);
		}
	}
}
