/*
 * Converts bytes to standard padded Base64 text and back; DECODE_TABLE, filled once when the class
 * loads, maps each character code to its 6-bit value or -1, and decode uses it both to size its
 * output and to skip characters that carry no data.
 */
package com.elvevio.tridentity_headless.encryption;

/**
 * Minimal Base64 encoder and decoder.
 */
public abstract class Base64Codec {
    /**
     * Index 64 is the pad character; encode selects it with 0x40 when a group lacks its second or
     * third byte.
     */
    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    public static final byte[] DECODE_TABLE = new byte[256];


    public static char[] encode(byte[] data) {
        // Every started 3-byte group yields 4 characters, so 5 bytes give ((5 + 2) / 3) * 4 = 8
        // characters.
        final char[] out = new char[((data.length + 2) / 3) * 4];
        for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
            boolean quad = false;
            boolean trip = false;

            int val = (0xFF & data[i]);
            val <<= 8;
            if ((i + 1) < data.length) {
                val |= (0xFF & data[i + 1]);
                trip = true;
            }
            val <<= 8;
            if ((i + 2) < data.length) {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }
            // For the two bytes 0x4D 0x61 the value 0x4D6100 splits into 19, 22, 4 and 0; the
            // missing third byte turns the last into the pad, giving "TWE=".
            out[index+3] = ALPHABET[(quad ? (val & 0x3F) : 0x40)];
            val >>= 6;
            out[index+2] = ALPHABET[(trip ? (val & 0x3F) : 0x40)];
            val >>= 6;
            out[index+1] = ALPHABET[val & 0x3F];
            val >>= 6;
            out[index] = ALPHABET[val & 0x3F];
        }
        return out;
    }

    public static byte[] decode(final char[] data) {
        int tempLen = data.length;
        for (int ix = 0; ix < data.length; ix++) {
            if ((data[ix] > 255) || DECODE_TABLE[data[ix]] < 0) {
                --tempLen;
            }
        }
        // Each full 4-character group gives 3 bytes, a trailing 3 gives 2 and a trailing 2 gives
        // 1; "TWE=" counts 3 data characters and yields 2 bytes.
        int len = (tempLen / 4) * 3;
        if ((tempLen % 4) == 3) {
            len += 2;
        }
        if ((tempLen % 4) == 2){
            len++;
        }
        final byte[] out = new byte[len];
        int index = 0;
        int bits = 0;
        int word = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > 255) {
                continue;
            }
            if (DECODE_TABLE[data[i]] >= 0) {
                word <<= 6;
                word |= DECODE_TABLE[data[i]];
                bits += 6;
                if (bits >= 8) {
                    // A byte is emitted once 8 bits are buffered, leaving 0, 2, 4 or 6 bits, so
                    // high bits shifted out of the int are never read.
                    out[index++] = (byte) ((word >> (bits -= 8)) & 0xFF);
                }
            }
        }

        if (index != out.length) {
            throw new Error("Miscalculated data length (wrote " + index + " instead of " + out.length + ")");
        } else {
            return out;
        }
    }
    static {
        // Every entry starts at -1, so only A-Z, a-z, 0-9, '+' and '/' decode; '=' stays -1 and is
        // skipped.
        int t = 0;
        for (t = 0; t < 256; t++) {
            DECODE_TABLE[t] = -1;
        }
        for (t = 'A'; t <= 'Z'; t++) {
            DECODE_TABLE[t] = (byte) (t - 'A');
        }
        for (t = 'a'; t <= 'z'; t++) {
            DECODE_TABLE[t] = (byte) ((t - 'a') + 26);
        }
        for (t = '0'; t <= '9'; t++) {
            DECODE_TABLE[t] = (byte) ((t - '0') + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
    }
}
