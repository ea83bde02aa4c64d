/*
 * Manages a per-user random master value and the AES/CBC ciphers built from a PIN-derived
 * temporary key. A PIN is stretched with PBKDF2 over the user's salt into that temporary key,
 * which STSecurityManager caches. initialize stores a new master value encrypted under the key,
 * and changePin decrypts it and re-encrypts it under a new PIN. The cached key and the IV stored
 * on STUser are the shared state every cipher here is built from, so an init method must succeed
 * before encrypt, decrypt or the stream wrappers work. Stream ciphers are built fresh per call,
 * while encrypt and decrypt reuse the two fields set by startCiphers.
 */
package com.melsanex.stm.service;

import android.os.Build;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Crypto {

    /**
     * Salt length in bytes, generated fresh by initialize.
     */
    private static final int SALT_LEN = 8;
    /**
     * PBKDF2 output length; 128 bits gives a 16-byte AES key.
     */
    private static final int KEYLEN_BITS = 128;
    private static final int ITERATIONS = 1000;
    /**
     * IV used by every cipher built here. It is loaded from STUser and written back when created,
     * so data encrypted earlier is decrypted with the same value.
     */
    byte[] mInitVec = null;
    /**
     * Set true once startCiphers has prepared the decrypt cipher; while it is false and the
     * debug-encrypt preference is on, the stream methods return null.
     */
    boolean mIsReady = false;
    private STSecurityManager mMgr = null;
    Cipher mEcipher = null;
    Cipher mDecipher = null;
    private HashMap<Object, Cipher> mCipherStreams = new HashMap<Object, Cipher>();

    public Crypto(STSecurityManager mgr) {
        mMgr = mgr;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * The hex hash, not the raw text, is what initialize feeds into PBKDF2 as the PIN, and the
     * same hash is returned for the caller to keep.
     */
    public String createPinHash(String txt) {
        String hash = calculateHash(txt);
        initialize(hash);
        return hash;
    }

    public void initialize(String newPin) {
        // The new salt must be on the user before init, because init reads the salt from STUser
        // when it has to derive a key; init derives only when no key is cached.
        byte[] salt = generateSalt();

        STUser.getCurrentUser().setSalt(salt);
        byte[] master = generateMaster();

        //grab our key into context for use below
        init(newPin.toCharArray());

        // The stored key is the 16-byte master encrypted under the current key; with PKCS5
        // padding, 16 bytes of input give 32 bytes of output.
        byte[] encrypted = encrypt(master);

        STUser.getCurrentUser().setKey(encrypted);
        // The local arrays are overwritten with zeros after use.
        zeroize(master);
        zeroize(salt);
    }

    public boolean changePin(String oldPin, String newPin) {
        // This local holds the stored encrypted master key read from STUser.
        byte[] salt = STUser.getCurrentUser().getKey();

        //setup context to allow us to decrypt the stored key with full
        //pin
        init(oldPin.toCharArray());

        //Full pin in context, we can extract the key
        byte[] master = decrypt(salt);
        // A null result means decryption failed, which is how a wrong old PIN usually shows up, as
        // a padding failure; the cache is cleared so the wrong key is not reused.
        if (master == null) {
            mMgr.cacheTmpKey(null);
            return false;
        }

        //Clear the cached key.
        mMgr.cacheTmpKey(null);

        //now re-generate tmpKey with the new pin, so we can encrypt our
        //master key with it again for storage
        init(newPin.toCharArray());

        // Because the cache was cleared above, the preceding init derived a new key from newPin
        // and the existing salt, and the master is encrypted with it.
        byte[] encrypted = encrypt(master);

        //Encrypted master stored away again
        STUser.getCurrentUser().setKey(encrypted);

        mMgr.cachePinHash(newPin);
        STUser.getCurrentUser().setPinhash(newPin);

        zeroize(master);

        return true;
    }

    /**
     * Builds both shared ciphers from one key and one IV. On builds newer than JELLY_BEAN_MR1, a
     * missing IV is created as 16 random bytes; on older builds the encrypt cipher picks its own
     * IV, which is read back. Either way the IV is saved to STUser so later decryption uses the
     * same one. If the encrypt setup fails, the decrypt setup is still tried; if that fails, the
     * method returns false and mIsReady is left unchanged.
     */
    private boolean startCiphers(SecretKey secret) {
        boolean ret = false;

        try {
            mEcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mInitVec = STUser.getCurrentUser().getIV();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && mInitVec == null) {
                mInitVec = new byte[16];
                SecureRandom rand = new SecureRandom();
                rand.nextBytes(mInitVec);
                STUser.getCurrentUser().setIV(mInitVec);
            }

            if (mInitVec != null) {
                mEcipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(mInitVec));
            } else {
                mEcipher.init(Cipher.ENCRYPT_MODE, secret);
                AlgorithmParameters params = mEcipher.getParameters();
                mInitVec = params.getParameterSpec(IvParameterSpec.class).getIV();
                STUser.getCurrentUser().setIV(mInitVec);
            }
        } catch (Exception e) {
            EPOCLogger.d("crypto", "Couldn't initialize encryption cipher");
        }

        try {
            mDecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mDecipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(mInitVec));
        } catch (Exception e) {
            EPOCLogger.d("crypto", "Couldn't initialize decryption cipher");
            return ret;
        }
        try {
            ret = true;
            mIsReady = true;
        } catch (Exception e) {
            EPOCLogger.d("crypto", "Couldn't initialize decryption cipher");
        }

        return ret;
    }

    /**
     * Re-initializes one shared cipher from the cached key and the current IV; it only logs if the
     * instance is not ready or either value is missing.
     */
    private void resetCipher(boolean enc) {
        byte[] rawKey = mMgr.getCachedTmpKey();
        SecretKeySpec sks = null;
        if (mIsReady && rawKey != null && mInitVec != null) {
            try {
                sks = new SecretKeySpec(rawKey, "AES");
            } catch (Exception e) {
                EPOCLogger.e("crypto", "Couldn't initialize crypto from cache");
            }

            try {
                if (enc) {
                    mEcipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(mInitVec));
                } else {
                    mDecipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(mInitVec));
                }
            } catch (Exception ex) {
                EPOCLogger.e("crypto", "Failed to reset. " + ex);
            }
        } else {
            EPOCLogger.e("crypto", "resetCipher when not ready.");
        }
    }

    /**
     * Restarts the ciphers from the cached key alone, with no PIN, and returns false when nothing
     * is cached.
     */
    public boolean init() {
        byte[] rawKey = mMgr.getCachedTmpKey();
        if (rawKey != null) {
            try {
                SecretKeySpec sks = new SecretKeySpec(rawKey, "AES");
                STSecurityManager.Log("Crypto.init(): ");
                return startCiphers(sks);
            } catch (Exception e) {
                EPOCLogger.d("crypto", "Couldn't initialize crypto from cache");
            }
        }
        return false;
    }

    /**
     * With no cached key, derives one with PBKDF2-HMAC-SHA1 from the pin and the user's salt (1000
     * iterations, 128 bits) and caches it. With a cached key the pin is ignored entirely, which is
     * why changePin clears the cache before switching PINs. Returns false if derivation fails.
     */
    public boolean init(char[] pin) {
        EPOCLogger.e("Crypto, init, CRYPTO_SYNC, pin = " + pin);
        SecretKey secret = null;
        SecretKeySpec sks = null;
        byte[] rawKey = mMgr.getCachedTmpKey();
        if (rawKey == null) {
            EPOCLogger.e("Crypto, init, CRYPTO_SYNC, tmpKey is null");
            byte[] salt = STUser.getCurrentUser().getSalt();
            EPOCLogger.e("Crypto, init, CRYPTO_SYNC, salt from currentUser loaded");
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                secret = factory.generateSecret(new PBEKeySpec(pin, salt, ITERATIONS, KEYLEN_BITS));
                sks = new SecretKeySpec(secret.getEncoded(), "AES");
                rawKey = secret.getEncoded();
                STSecurityManager.Log("Crypto.init(pin): ");
                EPOCLogger.e("Crypto, init, CRYPTO_SYNC, generated tmpKey");
                // Cached so that init(), obtainDynamicCipher and resetCipher can later work
                // without the PIN.
                mMgr.cacheTmpKey(rawKey);
            } catch (Exception e) {
                EPOCLogger.d("crypto", "Couldn't initialize crypto");
            }
        } else {
            EPOCLogger.e("Crypto, init, CRYPTO_SYNC, tmpKey is not null");

            try {
                sks = new SecretKeySpec(rawKey, "AES");
                STSecurityManager.Log("Crypto.init(pin) no gen: ");
            } catch (Exception e) {
                EPOCLogger.d("crypto", "Couldn't initialize crypto from cache");
            }
        }
        if (sks != null) {
            return startCiphers(sks);
        }
        return false;
    }

    /**
     * Builds a fresh cipher for one stream, so stream reads and writes leave mEcipher and
     * mDecipher untouched. It uses the same IV rules as startCiphers and returns null when no key
     * is cached or setup fails.
     */
    private Cipher obtainDynamicCipher(int mode) {
        Cipher ret = null;

        STAppControl.getInstance().logTime("obtainDynamicCipher");
        try {
            byte[] rawKey = mMgr.getCachedTmpKey();
            if (rawKey != null) {
                try {
                    SecretKeySpec sks = new SecretKeySpec(rawKey, "AES");
                    STSecurityManager.Log("Crypto.obtainDynamicCipher(): ");
                    ret = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    mInitVec = STUser.getCurrentUser().getIV();

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && mInitVec == null) {
                        mInitVec = new byte[16];
                        SecureRandom rand = new SecureRandom();
                        rand.nextBytes(mInitVec);
                        STUser.getCurrentUser().setIV(mInitVec);
                    }

                    if (mInitVec != null) {
                        ret.init(mode, sks, new IvParameterSpec(mInitVec));
                    } else {
                        ret.init(mode, sks);
                        AlgorithmParameters params = ret.getParameters();
                        mInitVec = params.getParameterSpec(IvParameterSpec.class).getIV();
                        STUser.getCurrentUser().setIV(mInitVec);
                    }
                } catch (Exception e) {
                    EPOCLogger.d("crypto", "Couldn't initialize dynamic crypto from cache");
                }
            }
        } catch (Exception ex) {
            EPOCLogger.d("crypto", "Couldn't initialize dynamic cipher");
        }

        STAppControl.getInstance().logTime("obtainDynamicCipher exit");
        return ret;
    }

    /**
     * Decryption applies only when the debug-encrypt preference is on, and then the result is null
     * until the instance is ready. With the preference off the input is only buffered and the
     * cipher is ignored.
     */
    public InputStream startCipherInputStream(InputStream is) {
        STAppControl.getInstance().logTime("startCipherInputStream enter");
        InputStream stream = null;
        Cipher cipher = obtainDynamicCipher(Cipher.DECRYPT_MODE);
        if (STAppControl.getInstance().getPreferenceManager().isDebugEncrypt()) {
            if (mIsReady)
                stream = new CipherInputStream(new BufferedInputStream(is), cipher);
        } else {
            stream = new BufferedInputStream(is);
        }
        STAppControl.getInstance().logTime("startCipherInputStream exit");
        return stream;
    }

    public void stopCipherStream(InputStream is) {
        mCipherStreams.remove(is);
    }

    public void stopCipherStream(OutputStream os) {
        mCipherStreams.remove(os);
    }

    /**
     * Mirrors startCipherInputStream: with the preference off the given stream is returned
     * unwrapped, and with it on and the instance not ready the result is null.
     */
    public OutputStream getCipherOutputStream(OutputStream is) {
        OutputStream stream = null;
        Cipher cipher = obtainDynamicCipher(Cipher.ENCRYPT_MODE);
        if (STAppControl.getInstance().getPreferenceManager().isDebugEncrypt()) {
            if (mIsReady) {
                stream = new CipherOutputStream(is, cipher);
            }
        } else {
            stream = is;
        }
        return stream;
    }

    /**
     * Uses the shared cipher from startCiphers; doFinal returns it to its initialized state, so
     * repeated calls reuse the same key and IV. Returns null on any failure, including when no
     * init has run.
     */
    public byte[] encrypt(byte[] data) {
        byte[] ret = null;

        try {
            STSecurityManager.Log("Encrypting with block size: " + mEcipher.getBlockSize());
            ret = mEcipher.doFinal(data);
        } catch (Exception e) {
            EPOCLogger.d("crypto", "Cannot encrypt");
        }
        return ret;
    }

    /**
     * Returns null on failure, and changePin relies on that to detect a wrong PIN.
     */
    public byte[] decrypt(byte[] data) {
        byte[] ret = null;

        try {
            ret = mDecipher.doFinal(data);
        } catch (Exception e) {
            EPOCLogger.e("CRYPTO", "Cannot decrypt with bytes " + data.toString());
            STSecurityManager.Log("Cannot decrypt");
        }
        return ret;
    }

    /**
     * Tries SHA-256 and falls back to SHA-1, returning lowercase hex: 64 characters for SHA-256 or
     * 40 for SHA-1. Returns null if neither is available. The text is encoded with the platform
     * default charset.
     */
    public String calculateHash(String data) {
        String ret = null;
        byte[] bytes;

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (Exception ex) {
                STSecurityManager.Log("Failed to find hashing algos");
            }
        }

        if (digest != null) {
            digest.reset();
            digest.update(data.getBytes());
            bytes = digest.digest();
            ret = new String(Hex.encodeHex(bytes));
        }

        return ret;
    }


    /**
     * Overwrites the array in place; a null array is ignored.
     */
    public void zeroize(byte[] src) {
        if (src == null) {
            return;
        }

        for (int i = 0; i < src.length; i++) {
            src[i] = 0;
        }
    }

    private byte[] generateSalt() {
        byte[] ret = new byte[SALT_LEN];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(ret);

        return ret;
    }

    /**
     * 16 random bytes, the same size as the 128-bit keys used here.
     */
    private byte[] generateMaster() {
        byte[] blob = new byte[16];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(blob);

        return blob;
    }
}
