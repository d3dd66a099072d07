/*
 * Holds state for SHA-1 hashing and provides the block compression step. The constructor sizes an
 * 87-int array so the 80-word message schedule and the 5-word chaining state share one array, and
 * it seeds that state with the SHA-1 initial values. transform expands 16 message words into 80,
 * runs four 20-step rounds, and adds the result back into the chaining words.
 */
package app.backup;

import a5.IntMath;

public class Sha1Digest {
    static public final int[] SHIFT_MASK_A = new int[] { -2147483648, 8388608, 32768, 128 };
    static public final int[] SHIFT_BITS_A = new int[] { 0, 40, 48, 56 };
    static public final int[] SHIFT_BITS_B = new int[] { 0, 8, 16, 24 };
    static public final int[] SHIFT_BITS_C = new int[] { 0, 24, 16, 8 };
    static public final int[] MASK_D = new int[] { -1, 16777215, 65535, 255 };


    private static final int STATE_INITIAL = 0;

    /**
     * SHA-1 uses 80 schedule words per 64-byte block.
     */
    private static final int WORKING_VECTOR_SIZE = 80;
    public transient long byteCount;

    public transient byte[] buffer;
    public transient int bufferOffset;

    public transient long totalBits;

    public transient int[] words;
    public transient int[] workBuffer;

    public transient int state;

    public Sha1Digest() {
        // 87 ints, so the chaining state sits at indices 82 to 86 past the 80-word schedule.
        words = new int[WORKING_VECTOR_SIZE + 2 + 5];
        workBuffer = new int[16 + 16 + 5];

        // the chaining state lives in words[82..86]
        words[82] = 0x67452301;
        words[83] = 0xefcdab89;
        words[84] = 0x98badcfe;
        words[85] = 0x10325476;
        words[86] = 0xc3d2e1f0;

        byteCount = 0;

        // 20 bytes is the SHA-1 digest size; bufferOffset starts at that length.
        buffer = new byte[20];
        bufferOffset = 20;

        totalBits = 0;

        state = STATE_INITIAL;
    }

    // One SHA-1 compression over workBuffer[0..15], folding the result into workBuffer[82..86].
    static public void transform(int[] workBuffer) {
        // Works on local copies; the array keeps the previous chaining values until the final
        // additions.
        int workWord0 = workBuffer[82];
        int workWord1 = workBuffer[83];
        int workWord2 = workBuffer[84];
        int workWord3 = workBuffer[85];
        int workWord4 = workBuffer[86];

        // The array passed in must have at least 87 entries, since schedule words 16 to 79 and the
        // state at 82 to 86 are written in place. Each new word is the XOR of the words 3, 8, 14
        // and 16 places back, rotated left by one. For example, word 16 comes from words 13, 8, 2
        // and 0.
        for (int index = 16; index < 80; index++) {
            int workWord = workBuffer[index - 3] ^
                    workBuffer[index - 8] ^
                    workBuffer[index - 14] ^
                    workBuffer[index - 16];

            workBuffer[index] = (workWord >>> 31) | (workWord << 1);
        }

        // Steps 0 to 19 use the choose function, which takes word2's bits where word1 has a 1 and
        // word3's bits where it has a 0. Each step also feeds word0 rotated left by 5, word4, the
        // schedule word and the round constant into IntMath.sum.
        for (int index = 0; index < 20; index++) {
            int workSum = IntMath.sum(workWord4, workBuffer[index], 0x5a827999,
                    ((workWord0 << 5) | (workWord0 >>> 27)) + ((workWord1 & workWord2) | (~workWord1 & workWord3)));
            // (x >>> 2) | (x << 30) rotates left by 30. The five words then shift down one place,
            // with the new sum entering as word0.
            int rotated = (workWord1 >>> 2) | (workWord1 << 30);
            workWord1 = workWord0;
            workWord0 = workSum;
            workWord4 = workWord3;
            workWord3 = workWord2;
            workWord2 = rotated;
        }

        // Steps 20 to 39 use the XOR of word1, word2 and word3.
        for (int index = 20; index < 40; index++) {
            int workSum = IntMath.sum(workWord4, workBuffer[index], 0x6ed9eba1,
                    ((workWord0 << 5) | (workWord0 >>> 27)) + (workWord1 ^ workWord2 ^ workWord3));
            int rotated = (workWord1 >>> 2) | (workWord1 << 30);
            workWord1 = workWord0;
            workWord0 = workSum;
            workWord4 = workWord3;
            workWord3 = workWord2;
            workWord2 = rotated;
        }

        // Steps 40 to 59 take, bit by bit, the majority value of word1, word2 and word3.
        for (int index = 40; index < 60; index++) {
            int workSum = IntMath.sum(workWord4, workBuffer[index], 0x8f1bbcdc,
                    ((workWord0 << 5) | (workWord0 >>> 27)) +
                            ((workWord1 & workWord2) | (workWord1 & workWord3) | (workWord2 & workWord3)));
            int rotated = (workWord1 >>> 2) | (workWord1 << 30);
            workWord1 = workWord0;
            workWord0 = workSum;
            workWord4 = workWord3;
            workWord3 = workWord2;
            workWord2 = rotated;
        }

        // The last 20 steps reuse the XOR function with the fourth round constant.
        for (int index = 60; index < 80; index++) {
            int workSum = IntMath.sum(workWord4, workBuffer[index], 0xca62c1d6,
                    ((workWord0 << 5) | (workWord0 >>> 27)) + (workWord1 ^ workWord2 ^ workWord3));
            int rotated = (workWord1 >>> 2) | (workWord1 << 30);
            workWord1 = workWord0;
            workWord0 = workSum;
            workWord4 = workWord3;
            workWord3 = workWord2;
            workWord2 = rotated;
        }

        // Java int addition wraps modulo 2^32, which is the addition SHA-1 specifies.
        workBuffer[82] += workWord0;
        workBuffer[83] += workWord1;
        workBuffer[84] += workWord2;
        workBuffer[85] += workWord3;
        workBuffer[86] += workWord4;
    }
}
