/*
 * Static helpers for the big-endian two-byte fields and the byte concatenation that the packet
 * classes use to assemble and parse frames.
 */
package codec;

public final class ByteUtils {

    public static int bytesToShort(byte[] data) {
        // Any array that is not exactly two bytes long yields 0. A valid pair is read unsigned and
        // big-endian, so {0x01, 0x02} gives 258.
        if (data.length != 2) return 0;
        return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
    }

    public static byte[] shortToBytes(int value) {
        byte[] bytes = new byte[2];
        // Only the low 16 bits survive: 258 becomes {0x01, 0x02}, and 65536 wraps to {0x00, 0x00}.
        bytes[0] = (byte) (value >> 8);
        bytes[1] = (byte) value;
        return bytes;
    }

    public static byte[] concat(byte[]... values) {
        int totalCount = 0;
        for (byte[] value : values) {
            // Null arguments are skipped in both passes, so they add nothing to the result.
            if (value != null) {
                totalCount += value.length;
            }
        }
        byte[] result = new byte[totalCount];
        int currentCount = 0;
        for (byte[] value : values) {
            if (value != null && value.length > 0) {
                int currentLength = value.length;
                System.arraycopy(value, 0, result, currentCount, currentLength);
                currentCount += currentLength;
            }
        }
        return result;
    }

}
