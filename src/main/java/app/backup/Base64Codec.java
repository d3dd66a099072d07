package app.backup;

/**
 * Standard Base64 using the + and / alphabet, with a newline after every 72 input bytes.
 */
public class Base64Codec {

    public static final byte[] ENCODE_TABLE = new byte[64];

    static {
        for (int i = 0; i < 64; i++) {
            ENCODE_TABLE[i] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .charAt(i);
        }
    }

    public static String encode(byte[] rawData) {
        int lineSize = 72; // Line size, default value of 72
        int padding = 3;// Default value of 3 bytes

        int length = rawData.length;
        // Becomes 2 so that the division below rounds up to whole 3-byte groups.
        padding--; // Maximum padding size value

        // Number of complete lines
        int lines = length / 72;

        // Total number of characters for the encoded data
        final int numChars = (length + padding) / 3 * 4 + lines;

        // Bytes encoded since the last line break
        int encLength = 0;

        byte[] buffer = new byte[numChars];

        int process;
        byte rawVal, nextVal = 0, currVal = 0;
        int rawIdx = 0, encodeIdx = 0;
        for (process = 0; rawIdx < length + 0; ++rawIdx) {
            rawVal = rawData[rawIdx];
            process++;
            switch (process) {
                case 1:
                    buffer[encodeIdx++] = ENCODE_TABLE[(rawVal >> 2) & 0x3F];
                    break;
                case 2:
                    buffer[encodeIdx++] = ENCODE_TABLE[((currVal << 4) & 0x30)
                            | ((rawVal >> 4) & 0x0F)];
                    break;
                case 3:
                    buffer[encodeIdx++] = ENCODE_TABLE[((currVal << 2) & 0x3C)
                            | ((rawVal >> 6) & 0x03)];
                    buffer[encodeIdx++] = ENCODE_TABLE[rawVal & 0x3F];
                    process = 0;
                    break;
            }

            currVal = rawVal;
            // Counts input bytes, not output characters, so each line holds 96 encoded characters.
            encLength++;

            // Add line breaks at appropriate columns
            if (lineSize > 0) {
                if (encLength >= lineSize) {
                    buffer[encodeIdx++] = '\n';
                    encLength = 0;
                }
            }
        }
        // Ends a partial group: 1 byte left gives two characters plus "==", 2 bytes left give
        // three plus "=".
        switch (process) {
            case 1:
                buffer[encodeIdx++] = ENCODE_TABLE[(currVal << 4) & 0x30];
                buffer[encodeIdx++] = '=';
                buffer[encodeIdx++] = '=';
                break;
            case 2:
                buffer[encodeIdx++] = ENCODE_TABLE[(currVal << 2) & 0x3C];
                buffer[encodeIdx] = '=';
                break;
        }

        return new String(buffer);
    }

    /**
     * Decodes until the first character outside the alphabet, so "=" or a newline stops decoding.
     */
    public static byte[] decode(String rawData) {

        int idx, lineLen, byteIdx, inIdx, pad;
        char rawVal;
        byte value;

        lineLen = rawData.length();

        // Count number of padded columns
        pad = 0;
        // A trailing "==" matches both checks, giving padding 2.
        pad = rawData.endsWith("=") ? pad + 1 : pad;
        pad = rawData.endsWith("==") ? pad + 1 : pad;

        int size;
        // Size of a full set of 3 bytes
        size = ((lineLen + 3) / 4) * 3;
        // Subtract any padding
        size -= pad;

        byte[] data = new byte[size];
        byteIdx = 0;
        inIdx = 0; // Current char index in raw data

        try {
            // For each character of the input
            for (idx = 0; idx < lineLen; idx++) {
                rawVal = rawData.charAt(idx);

                value = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                        .indexOf(rawVal);

                if (value == -1) {
                    break;
                }

                inIdx = inIdx % 4;

                switch (inIdx) {
                    case 0: // byte 1: front six bits
                        data[byteIdx] = (byte) (value << 2);
                        break;
                    case 1: // byte 1: back two bits
                        data[byteIdx++] |= (byte) ((value >> 4) & 0x3);
                        data[byteIdx] = (byte) (value << 4);
                        break;
                    case 2: // byte 2: front four bits
                        data[byteIdx++] |= (byte) ((value >> 2) & 0xF);
                        data[byteIdx] = (byte) (value << 6);
                        break;
                    case 3: // byte 3: six bits
                        data[byteIdx++] |= (byte) (value & 0x3F);
                        break;
                }
                inIdx++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // break when index goes out of bounds
        }
        return data;
    }
}
