/*
 * Computes a 16-bit CRC over bytes and checks packets whose last two bytes carry the CRC of all
 * the bytes before them; isValid recomputes that CRC with append on a copy of the body.
 */
package codec;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, start 0xFFFF), stored high byte first.
 */
public final class Crc {

    public static int append(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking with 0xFF keeps a negative byte from setting the high bits.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * 校验包尾的两个 crc 字节；不足以容纳 crc 的包无效
     */
    public static boolean isValid(byte[] packet) {
        if (packet == null || packet.length < 2) return false;
        byte[] body = new byte[packet.length - 2];
        System.arraycopy(packet, 0, body, 0, body.length);
        byte[] checksum = {packet[packet.length - 2], packet[packet.length - 1]};
        return ByteUtils.bytesToShort(checksum) == append(body);
    }
}
