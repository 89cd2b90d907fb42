/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back, using two lookup
 * tables filled once in the static block. encode takes the input in 3-byte groups, writes 4
 * characters for each, then pads a final 1- or 2-byte remainder. decode first removes spaces,
 * tabs, CR and LF, and requires a multiple of 4 characters. It decodes every group but the last
 * strictly and lets only the last group carry padding. A character outside the alphabet, a bad
 * length, bad padding or nonzero leftover bits before padding all make it return null.
 */
package com.bravano.vvportal.alipay;

public final class Base64Codec {

    private static char PAD = '=';

    /**
     * Maps each ASCII code to its 6-bit value, with -1 for characters outside the alphabet,
     * including '='.
     */
    private static byte[] DECODE_TABLE = new byte[128];

    /**
     * Maps each 6-bit value from 0 to 63 to its character: A-Z, then a-z, then 0-9, then '+' and
     * '/'.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {

        int i;
        int j;

        // Every entry starts at -1, so only the letters, digits, '+' and '/' set below count as
        // data.
        for (i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }

        for (i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        for (i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = (byte) 62;
        DECODE_TABLE['/'] = (byte) 63;

        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }

        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = (char) '+';
        ENCODE_TABLE[63] = (char) '/';
    }

    private static boolean isWhiteSpace(char octect) {
        return (octect == 0x20 || octect == 0xd || octect == 0xa || octect == 0x9);
    }

    private static boolean isPad(char octect) {
        return (octect == PAD);
    }

    private static boolean isData(char octect) {
        // The bound check comes first, so characters at 128 or above are rejected without indexing
        // past the 128-entry table.
        return (octect < 128 && DECODE_TABLE[octect] != -1);
    }

    /**
     * Moves the non-whitespace characters to the front of the same array and returns how many
     * there are. Entries past that count are stale and must be ignored.
     */
    private static int removeWhiteSpace(char[] data) {
        if (data == null)
            return 0;

        // count characters that's not whitespace
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhiteSpace(data[i]))
                data[newSize++] = data[i];
        }
        return newSize;
    }

    public static String encode(byte[] pArray) {

        if (pArray == null) {
            return null;
        }

        int fromIndex = 0;
        // The sizes are worked out in bits: tail is the 0, 8 or 16 bits left after whole 24-bit
        // groups, and each group or remainder takes 4 output characters. Example: 4 bytes give 32
        // bits, which is one full group and a tail of 8, so 8 characters.
        int numBits = pArray.length * 8;
        int tail = numBits % 24;
        numBits -= tail;

        byte b1, b2, b3;
        byte d1, d2, d3, d4;

        char[] data = null;
        data = new char[((numBits / 24) + (tail == 0 ? 0 : 1)) * 4];

        int dataIndex = 0;
        int i = 0;
        // Example "Man" (77, 97, 110): d3 = 19 gives 'T', (6 | 1<<4) = 22 gives 'W', (1 | 1<<2) =
        // 5 gives 'F', and 110 & 63 = 46 gives 'u', so the result is "TWFu".
        while (i < numBits) {
            b1 = pArray[fromIndex++];
            b2 = pArray[fromIndex++];
            b3 = pArray[fromIndex++];

            d1 = (byte) (b2 & 0x0f);
            d2 = (byte) (b1 & 0x03);
            // Java's >> on a negative byte fills the top bits with ones, and the XOR clears them.
            // So 0xFF becomes 63 rather than -1, and the table index stays in 0 to 63.
            d3 = (b1 & ~0x7f) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);
            d4 = (b2 & ~0x7f) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);

            byte d5 = (b3 & ~0x7f) == 0 ? (byte) (b3 >> 6) : (byte) ((b3 >> 6) ^ 0xfc);

            // generate 4 character byte array
            data[dataIndex++] = ENCODE_TABLE[d3];
            data[dataIndex++] = ENCODE_TABLE[(d4 | (d2 << 4))];
            data[dataIndex++] = ENCODE_TABLE[(d5 | (d1 << 2))];
            data[dataIndex++] = ENCODE_TABLE[(b3 & (byte) 0x3f)];

            i += 24;
        }

        // One leftover byte gives two characters and two pads; for example, 77 gives "TQ==".
        if (tail == 8) {
            b1 = pArray[fromIndex++];
            d1 = (byte) (b1 & 0x03);
            d2 = (b1 & ~0x7f) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);

            data[dataIndex++] = ENCODE_TABLE[d2];
            data[dataIndex++] = ENCODE_TABLE[(d1 << 4)];
            data[dataIndex++] = PAD;
            data[dataIndex] = PAD;
        } else if (tail == 16) {
            // Two leftover bytes give three characters and one pad, and the low 4 bits of the
            // second byte are shifted into the third character.
            b1 = pArray[fromIndex++];
            b2 = pArray[fromIndex++];

            d1 = (byte) ((b2 & 0x0f));
            d2 = (byte) (b1 & 0x03);
            d3 = (b1 & ~0x7f) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);
            d4 = (b2 & ~0x7f) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);

            // generate 4 character byte array
            data[dataIndex++] = ENCODE_TABLE[d3];
            data[dataIndex++] = ENCODE_TABLE[(d4 | (d2 << 4))];
            data[dataIndex++] = ENCODE_TABLE[(d1 << 2)];
            data[dataIndex] = PAD;
        }

        // An empty input array gives an empty string.
        return new String(data);
    }

    public static byte[] decode(String pString) {

        if (pString == null)
            return null;

        char[] raw = pString.toCharArray();
        int rawLen = removeWhiteSpace(raw);

        // This is checked on the length without whitespace, so "TQ==\n" is accepted while "TQ=" is
        // not.
        if (rawLen % 4 != 0)
            return null;

        int numEncodedGroups = rawLen / 4;

        // Empty or whitespace-only input decodes to an empty array rather than null.
        if (numEncodedGroups == 0) {
            return new byte[0];
        }

        // Sized as if every group decodes to 3 bytes. The last group is handled separately and the
        // result is copied into a right-sized array below.
        byte[] result = new byte[3 * numEncodedGroups];

        int index = 0, r, i, d1, d2, d3, d4;
        // Each group but the last must be four alphabet characters, so an '=' before the final
        // group makes the whole input invalid.
        for (r = 0, i = 0; r < numEncodedGroups - 1; r++) {
            if (!isData((char) (d1 = raw[index++])) || !isData((char) (d2 = raw[index++]))
                    || !isData((char) (d3 = raw[index++])) || !isData((char) (d4 = raw[index++]))) {
                return null;// if found "no data" just return null
            }

            d1 = DECODE_TABLE[d1];
            d2 = DECODE_TABLE[d2];
            d3 = DECODE_TABLE[d3];
            d4 = DECODE_TABLE[d4];

            result[i++] = (byte) ((d1 << 2) | (d2 >> 4)); // last 2 bits of d2 are dropped
            result[i++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf)); // last 2 bits of d3 are dropped
            result[i++] = (byte) ((d3 << 6) | d4);
        }

        if (!isData((char) (d1 = raw[index++])) || !isData((char) (d2 = raw[index++]))) {
            return null;
        }

        d1 = DECODE_TABLE[d1];
        d2 = DECODE_TABLE[d2];

        d3 = raw[index++];// may be '='
        d4 = raw[index++];// may be '='

        // Example "TQ==": d1 = 19 and d2 = 16, the low 4 bits of d2 are 0, and (19<<2) | (16>>4) =
        // 77, giving a single byte.
        if (!isData((char) d3) || !isData((char) d4)) {
            if (isPad((char) d3) && isPad((char) d4)) {// Two PAD e.g. 3c[Pad][Pad]
                if ((d2 & 0xf) != 0)// last 4 bits of d2 must be '0'
                {
                    return null;
                }
                byte[] tmp = new byte[i + 1];
                System.arraycopy(result, 0, tmp, 0, i);
                tmp[i] = (byte) ((d1 << 2) | (d2 >> 4)); // last 2 bits of d2 are dropped

                return tmp;
            } else if (isData((char) d3) && isPad((char) d4)) {// One PAD e.g. 3cQ[Pad]
                d3 = DECODE_TABLE[(char) d3];
                if ((d3 & 0x3) != 0) // last 2 bits of d3 must be '0'
                    return null;
                byte[] tmp = new byte[i + 2];
                System.arraycopy(result, 0, tmp, 0, i);
                tmp[i++] = (byte) ((d1 << 2) | (d2 >> 4)); // last 2 bits of d2 are dropped
                tmp[i] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf)); // last 2 bits of d3 are dropped
                return tmp;
            } else {
                return null;// invalid padding, e.g. 'AA=A'
            }
        } else { // No PAD e.g 3cQl
            byte[] tmp = new byte[i + 3];
            System.arraycopy(result, 0, tmp, 0, i);
            d3 = DECODE_TABLE[(char) d3];
            d4 = DECODE_TABLE[(char) d4];

            tmp[i++] = (byte) ((d1 << 2) | (d2 >> 4)); // last 2 bits of d2 are dropped
            tmp[i++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf)); // last 2 bits of d3 are dropped
            tmp[i] = (byte) ((d3 << 6) | d4);

            return tmp;
        }
    }
}
