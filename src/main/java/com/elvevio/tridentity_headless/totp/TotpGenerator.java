/*
 * Builds time-based one-time codes. The counter is the number of whole time steps since a start
 * second. It is HMAC-SHA256 signed with the caller's key, and a 31-bit value is cut from the
 * digest. That value is reduced to a fixed number of decimal digits and zero-padded.
 */
package com.elvevio.tridentity_headless.totp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TotpGenerator {
    /**
     * Powers of ten from 10^0 to 10^8, indexed by digit count, so digits must stay between 0 and
     * 8.
     */
    public static final int[] DIGITS_MODULUS;
    public final int startTime;
    public final int timeStep;
    public final int digits;

    static {
        int[] tempArray = new int[9];
        tempArray[0] = 1;
        tempArray[1] = 10;
        tempArray[2] = 100;
        tempArray[3] = 1000;
        tempArray[4] = 10000;
        tempArray[5] = 100000;
        tempArray[6] = 1000000;
        tempArray[7] = 10000000;
        tempArray[8] = 100000000;
        DIGITS_MODULUS = tempArray;

    }

    /**
     * Fixed settings: 60-second steps, six-digit codes, counting from epoch second zero.
     */
    public TotpGenerator() {
        this.timeStep = Math.abs(0x3C);
        this.digits = Math.abs(6);
        Math.abs(1);
        this.startTime = Math.abs(0);
    }

    public final String generate(byte[] key, long timeMillis) {
        return generateCode(key, timeMillis);
    }

    public final String generateCode(byte[] key, long timeMillis) {
        long millis = timeMillis;
        // At 125000 ms this gives 125 s elapsed; 125 / 60 = 2 becomes the counter, written
        // big-endian into 8 bytes.
        long elapsedSeconds = (millis / 1000) - ((long)this.startTime);
        // The parameter is reused here to hold the step length.
        timeMillis = ((long)this.timeStep);
        byte[] counterBytes = ByteBuffer.allocate(8).putLong(elapsedSeconds / timeMillis).array();
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "RAW"));
            hash = mac.doFinal(counterBytes);
        }
        catch(GeneralSecurityException e) {
            // Turns a missing algorithm or a rejected key into an unchecked exception.
            throw new IllegalStateException(e);
        }

        // Dynamic truncation: the low nibble of the last byte selects a 4-byte window
        int offset = 15 & hash[hash.length - 1];
        // Masking the first byte with 127 clears the sign bit so the value is non-negative;
        // SHA-256 yields 32 bytes and offset is at most 15, so offset + 3 stays in range.
        String code = Integer.toString((((hash[offset] & 127) << 24) | ((hash[offset + 1] & 255) << 16) |
                ((hash[offset + 2] & 255) << 8) | (hash[offset + 3] & 255)) % DIGITS_MODULUS[this.digits]);

        // Left-pads with zeros, e.g. 4321 becomes 004321 for six digits.
        while(code.length() < this.digits) {
            code = "" + '0' + code;
        }

        return code;
    }
}
