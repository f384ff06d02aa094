/*
 * Holds one process-wide EC key pair and one 32-byte shared secret as static state, so calls must
 * come in order: getPublicKeyJson creates the key pair, deriveSharedSecret combines its private
 * half with the server's public JWK through ECDH and HKDF-SHA256, and only then can encrypt and
 * decrypt work. Each encrypt call turns the shared secret plus a random salt into a fresh AES-256
 * key through PBKDF2 and seals the text with AES-GCM, packing salt, IV and cipher text into one
 * Base64 string that decrypt takes apart again.
 */
package com.elvevio.tridentity_headless.encryption;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Generates an EC key pair, derives a shared AES secret from the peer's public key via ECDH and HKDF,
 * and encrypts and decrypts payloads with that secret using AES/GCM.
 */
public abstract class EcKeyProvider {
    /**
     * Created on first use by getPublicKeyJson and kept; deriveSharedSecret reads its private half
     * and throws NullPointerException while it is still null.
     */
    public static KeyPair keyPair;
    /**
     * 32 bytes written by deriveSharedSecret, replacing any earlier value; encrypt and decrypt
     * feed it to PBKDF2 rather than using it directly as the AES key.
     */
    public static byte[] sharedSecret;


    static {
        try {
            MessageDigest.getInstance("SHA-256");
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Generates a P-256 key pair, preferring the platform providers.
     *
     * @return the generated key pair
     */
    public static KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        final SecureRandom random = new SecureRandom();

        // try decent providers which should allow for curve P-256
        String[] providerNames = new String[]{"AndroidOpenSSL", "Conscrypt"};
        // An absent provider is skipped, and one that rejects EC or the curve falls through to the
        // next.
        for (String providerName : providerNames) {
            if (Security.getProvider(providerName) != null) {
                try {
                    final KeyPairGenerator g = KeyPairGenerator.getInstance("EC", providerName);
                    g.initialize(spec, random);
                    return g.generateKeyPair();
                } catch (final NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                }
            }
        }

        // try every other registered provider except BC
        for (Provider provider : Security.getProviders()) {
            // Remaining providers are tried in registration order; a runtime exception from any of
            // them is not caught and ends the method.
            if (!"BC".equals(provider.getName())) {
                final KeyPairGenerator g;
                try {
                    g = KeyPairGenerator.getInstance("EC", provider);
                    g.initialize(spec, random);
                    return g.generateKeyPair();
                } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                }
            }
        }

        // use default provider
        final KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // Unlike the loops above, a failure here propagates to the caller.
        g.initialize(spec, random);
        return g.generateKeyPair();
    }

    /**
     * Returns the public key as a Base64 encoded JWK. The key pair is generated on the first call
     * and kept, so every token request sends the key whose private half derives the shared secret.
     *
     * @return the encoded public key, or null if every attempt failed
     */
    public static synchronized String getPublicKeyJson(int retries) {
        // retries counts attempts left: getPublicKeyJson(3) makes at most three, recursing with 2
        // and then 1, and returns null on reaching 0.
        if (retries <= 0) {
            // Retry mechanism fail
            return null;
        } else {
            try {
                // Reusing an existing pair keeps the published key matched to the private key used
                // for the shared secret; synchronized stops concurrent first calls from making two
                // pairs.
                if (keyPair == null) keyPair = generateKeyPair();
                final ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
                final String keyPair = new ECKey.Builder(Curve.P_256, pub).build().toJSONString();
                // The JWK JSON is turned into bytes with the platform charset and Base64 encoded,
                // the form deriveSharedSecret expects back.
                return new String(Base64Codec.encode(keyPair.getBytes()));
            } catch (Exception exception) {
                exception.toString();
                return getPublicKeyJson(retries - 1);
            }
        }
    }

    public static String getPublicKey(int retries) {
        return getPublicKeyJson(retries);
    }

    public static String generateEcPublicKey(int retries) {
        return getPublicKeyJson(retries);
    }

    public static void storeServerPublicKey(String jwkStr) {
        deriveSharedSecret(jwkStr);
    }

    public static void setServerPublicKey(String jwkStr) {
        deriveSharedSecret(jwkStr);
    }

    /**
     * Expects Base64 text of a JWK JSON, as getPublicKeyJson produces, and needs keyPair to exist;
     * any decode or parse failure becomes an IllegalStateException carrying the cause.
     */
    public static void deriveSharedSecret(String jwkStr) {
        String info = "TRIDENTITY-APP";

        ECPublicKey rcvdECPubKey = null;
        try {
            final ECKey rcvdECKey = ECKey.parse(new String(Base64Codec.decode(jwkStr.toCharArray())));
            rcvdECPubKey = rcvdECKey.toECPublicKey();
        } catch (Exception e) {
            throw new IllegalStateException("Server public key rejected", e);
        }
        // calculate shared secret
        final ECPrivateKey ecPrivateKey = (ECPrivateKey) keyPair.getPrivate();
        byte[] secret = new byte[0];
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ecPrivateKey);
            SecretKey key = (SecretKey) ka.doPhase(rcvdECPubKey, true);
            // the last phase of a two-party agreement returns no key
            if (key == null) {
                secret = ka.generateSecret();
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.getLocalizedMessage();
        }
        // secret stays empty if the agreement threw or doPhase returned a key, so both cases stop
        // here instead of deriving from nothing.
        if (secret.length == 0) throw new IllegalStateException("Key agreement failed");

        final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        // The raw ECDH output is the HKDF input; the "TRIDENTITY-APP" bytes fill the salt argument
        // and info is null.
        final HKDFParameters params = new HKDFParameters(secret,
                info.getBytes(StandardCharsets.UTF_8), null);
        hkdf.init(params);
        final byte[] aesKeyBytes = new byte[32];
        hkdf.generateBytes(aesKeyBytes, 0, 32);
        sharedSecret = aesKeyBytes;
        Arrays.toString(sharedSecret);
        new String(Base64Codec.encode(sharedSecret));
    }


    /**
     * Encrypts the text and returns Base64 of salt (16 bytes), IV (12 bytes) and cipher text.
     */
    public static String encrypt(String wordToEncrypt) {
        // Needs sharedSecret from deriveSharedSecret: a null secret throws NullPointerException
        // out of this method, since only GeneralSecurityException becomes a null return.
        byte[] encVal = null;
        try {
            byte[] iv;
            // Salt and IV are random on each call, so the same text encrypts differently every
            // time.
            byte[] salt = new byte[16];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            String secretData = new String(Base64Codec.encode(sharedSecret));
            byte[] src = sharedSecret;
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            // PBKDF2 with HMAC-SHA256, 10 iterations and 256 bits of output, over the shared
            // secret and this call's salt; decrypt repeats it with the salt it reads back.
            gen.init(src, salt, 10);
            byte[] aesKeyBytes = ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte GCM tag; the text is turned into bytes with the platform
            // charset.
            encVal = cipher.doFinal(wordToEncrypt.getBytes());
            // Layout is salt (16), IV (12), then cipher text with tag, hence 28 extra bytes: a
            // 5-byte text makes 5 + 16 + 28 = 49 bytes, or 68 Base64 characters.
            return String.valueOf(Base64Codec.encode(ByteBuffer.allocate(encVal.length + 28).put(salt).put(iv).put(encVal).array()));
        } catch (GeneralSecurityException e) {
            e.getLocalizedMessage();
            return null;
        }
    }

    /**
     * Decrypts a value produced by {@link #encrypt(String)}.
     */
    public static String decrypt(String message) {
        byte[] decValue = new byte[0];
        try {
            String wordToEncrypt = message;
            // Offsets mirror encrypt: the first 16 decoded bytes are the salt, the next 12 the IV,
            // the rest cipher text with tag.
            ByteBuffer byteBuffer = ByteBuffer.wrap(Base64Codec.decode(wordToEncrypt.toCharArray()));
            byte[] salt = new byte[16];
            byteBuffer.get(salt);
            byte[] iv = new byte[12];
            byteBuffer.get(iv);
            byte[] cipherText = new byte[byteBuffer.remaining()];
            byteBuffer.get(cipherText);

            final String secretData = new String(Base64Codec.encode(sharedSecret));
            byte[] src = sharedSecret;
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            gen.init(src, salt, 10);
            byte[] aesKeyBytes = ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, iv));
            // A different shared secret, altered data or input under 28 bytes throws, and the
            // catch below returns null for each.
            decValue = cipher.doFinal(cipherText);
            return new String(decValue, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.getLocalizedMessage();
            return null;
        }
    }
}
