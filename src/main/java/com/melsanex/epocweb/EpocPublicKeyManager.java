/*
 * Checks a TLS server's certificate chain in two stages: first every default platform trust
 * manager must accept the chain, then the leaf certificate's public key must match one of a set of
 * pinned values. The pin is the SHA-256 digest of the encoded public key in Base64, compared to
 * each configured Key string ignoring case. Any failure surfaces as CertificateException, so the
 * TLS handshake that uses this manager aborts. Builder collects Key entries and hands them to the
 * constructor.
 */
package com.melsanex.epocweb;

import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used to verify whether the server certificate is not tampered with,
 * this validation is done prior to making the final connection with the server.
 * This check is done while opening the connection to the server.
 */
public class EpocPublicKeyManager implements X509TrustManager {

    /**
     * Stored as given, so the list held by a Builder is shared with every manager built from it.
     */
    private List<Key> validKeys;

    /**
     * Constructor of the class
     */
    public EpocPublicKeyManager(List<Key> validKeys) {
        this.validKeys = validKeys;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        boolean verified=false;
        // A null or empty chain is rejected with IllegalArgumentException before any trust check
        // runs.
        if (chain == null || chain.length <=0){
            throw new IllegalArgumentException("In checkServerTrusted: found X509Certificate " + ((chain == null) ? "array is null":"is empty"));

        }
        try {
            // Initialising with a null KeyStore loads the system's default trust anchors; any
            // exception from a default manager is rethrown as CertificateException carrying only
            // its text.
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(
                            "X509");
            tmf.init(
                    (KeyStore) null);

            for (TrustManager trustManager :
                    tmf.getTrustManagers()) {
                (
                        (X509TrustManager) trustManager).
                        checkServerTrusted(
                                chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e.
                    toString());
        }
        // chain[0] is the server's own certificate; its 32-byte SHA-256 digest encodes to a
        // 44-character Base64 string with one padding character and, because of NO_WRAP, no line
        // break.
        PublicKey publicKey =chain[0].getPublicKey();
        byte[] publicKeyEncoded = publicKey.getEncoded();
        String serverPublicKey ="";
        try {
            serverPublicKey = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(publicKeyEncoded),Base64.NO_WRAP);
             verified=verifyKeyMatch(serverPublicKey);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, verified stays false and the connection is refused below.
            e.printStackTrace();
        }
        if(!verified) {
            throw new CertificateException(
                    "Public key Not trusted");
        }
    }
    /**
     * Linear scan that stops at the first match; an empty key list yields false, so every server
     * is refused.
     */
    private boolean verifyKeyMatch(String publicKey){
        boolean canReturn = false;
        for (Key key :
                validKeys) {
            if(publicKey.equalsIgnoreCase(key.getPublicKey())){
                canReturn = true;
                break;
            }
        }
        return  canReturn;

    }
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Dataclass for the valid keys
     */
    public final static class Key {
        private String host;
        /**
         * Expected in the same form checkServerTrusted computes: Base64 of the SHA-256 digest of
         * the encoded key.
         */
        private String publicKey;

        public Key(String host, String publicKey) {
            this.host = host;
            this.publicKey = publicKey;
        }

        public String getHost() {
            return host;
        }

        public String getPublicKey() {
            return publicKey;
        }
    }

    public final static class Builder {
        private final List<Key> keys = new ArrayList<>();

        public Builder() {
        }

        public Builder add(Key... keys) {
            for (Key key : keys) {
              this.keys.add(key);
            }
            return this;
        }

        public EpocPublicKeyManager build() {
            return new EpocPublicKeyManager(keys);
        }
    }

}
