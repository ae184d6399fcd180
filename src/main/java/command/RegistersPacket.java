/*
 * Handles 0x19 register traffic in both directions. parseFrames checks a device response with Crc.
 * It decrypts the bytes between an 8-byte header and a 2-byte trailer, then walks the decrypted
 * report as index/length/payload records, returning whatever parsed cleanly. fromValues encodes
 * each int as two bytes and puts the zero ID and count in front. It then pads to 16 bytes,
 * encrypts, and fills the inherited header and checksum fields for Packet.toBytes.
 */
package command;

import codec.AesCipher;
import codec.ByteUtils;
import codec.Crc;
import frame.Frame;

import java.util.ArrayList;

public final class RegistersPacket extends Packet {

    /**
     * 参数个数，即参数寄存器的个数
     */
    public int count;
    public byte[] countBytes;

    public byte[] values;

    @Override
    public byte type() {
        return 0x19;
    }

    /**
     * 解析设备返回数据，还原其中的参数帧
     */
    public static ArrayList<Frame> parseFrames(byte[] response) {
        // 返回全量
        ArrayList<Frame> frames = new ArrayList<>();
        // Fewer than 10 bytes cannot hold the 8-byte header and 2-byte trailer stripped below, so
        // an empty list is returned.
        if (response == null || response.length < 10) {
            return frames;
        }
        // 1. 根据CRC校验返回数据是否有问题
        if (!Crc.isValid(response)) {
            return frames;
        }
        // 2. 读取信息（从第 8 个字节开始除去2字节的 crc 校验）
        byte[] encryptedData = new byte[response.length - 10];
        // This copies bytes 8 through length - 3, so a 42-byte response yields 32 ciphertext
        // bytes.
        System.arraycopy(response, 8, encryptedData, 0, encryptedData.length);
        // 3. 解密数据
        byte[] decrypted = AesCipher.decrypt(encryptedData);
        // 判断数据解密是否是异常数据
        if (decrypted == null || decrypted.length < 13 || decrypted[12] != 0x00) {
            // 解密异常
            return frames;
        }
        // 4. 数据域分析，读取 report 中的参数数据
        // 读取返回的数据长度
        byte[] lenData = new byte[2];
        // The declared length comes from bytes 4 and 5 of the cleartext header, not from the
        // decrypted data.
        System.arraycopy(response, 4, lenData, 0, 2);
        // 去掉固定的 15 个字节
        int lenInt = ByteUtils.bytesToShort(lenData) - 15;
        // Subtracting 15 from the header value gives the report size, which must fit in decrypted
        // after its first 13 bytes. For example, a header value of 31 gives 16 report bytes and
        // needs at least 29 decrypted bytes.
        if (lenInt < 0 || lenInt > decrypted.length - 13) {
            return frames;
        }
        byte[] reportData = new byte[lenInt];
        System.arraycopy(decrypted, 13, reportData, 0, reportData.length);
        var readIndex = 0;
        while (readIndex < reportData.length) {
            // Each record needs a 4-byte index-and-length prefix, so a shorter tail is dropped.
            if (reportData.length - readIndex < 4) {
                break;
            }
            // 拷贝 index
            byte[] indexData = new byte[2];
            System.arraycopy(reportData, readIndex, indexData, 0, 2);
            var index = ByteUtils.bytesToShort(indexData);
            // 拷贝 length
            byte[] lengthData = new byte[2];
            System.arraycopy(reportData, readIndex + 2, lengthData, 0, 2);
            var length = ByteUtils.bytesToShort(lengthData);
            // A record whose declared length runs past the report ends parsing, and earlier frames
            // are kept.
            if (length > reportData.length - readIndex - 4) {
                break;
            }
            byte[] payload = new byte[length];
            System.arraycopy(reportData, readIndex + 4, payload, 0, length);
            // The raw index and length arrays are stored with the frame, so
            // FramesPacket.fromFrames writes them back out unchanged.
            frames.add(new Frame(indexData, index, lengthData, payload));
            readIndex += (4 + length); // 更新读取索引
        }
        return frames;
    }

    public static RegistersPacket fromValues(int[] values) {
        RegistersPacket packet = new RegistersPacket();
        // 1. 初始化参数
        packet.count = values.length;
        packet.countBytes = ByteUtils.shortToBytes(packet.count);
        // Each value takes two bytes, and shortToBytes keeps only its low 16 bits, so values
        // outside 0..65535 are truncated.
        int totalLength = packet.count * 2;
        packet.values = new byte[totalLength];
        int totalCount = 0;
        for (int i = 0; i < values.length; i++) {
            int size = 2;
            byte[] bytes = ByteUtils.shortToBytes(values[i]);
            System.arraycopy(bytes, 0, packet.values, totalCount, size);
            totalCount += size;
        }
        // 3. 生成未加密的数据
        int lengthBeforePadding = packet.zeroId.length + packet.countBytes.length + packet.values.length;
        // 16byte 对齐
        int remainder = lengthBeforePadding % 16;
        // 余数为0 不需要 padding
        if (remainder == 0) {
            packet.padding = new byte[0];
        } else {
            // Example: three values give 10 + 2 + 6 = 18 bytes. 18 % 16 = 2, which gives 14
            // padding bytes and 32 plaintext bytes.
            packet.padding = new byte[16 - remainder];
        }
        // This is the values plus 14 fixed bytes, leaving out padding. With three values it is 20,
        // and packetLength becomes 20 + 4 + 14 + 2 = 40.
        packet.bodyLength = packet.values.length + 14;
        packet.payloadLength = ByteUtils.shortToBytes(packet.bodyLength);
        // 4. 加密数据域
        byte[] unEncryptedBodyBytes = ByteUtils.concat(packet.zeroId, packet.countBytes, packet.values, packet.padding);
        packet.encrypted = AesCipher.encrypt(unEncryptedBodyBytes);
        // 5. 生成数据包
        int packetLength = packet.bodyLength + 4 + packet.padding.length + 2;
        packet.length = ByteUtils.shortToBytes(packetLength);
        // crc 校验
        byte[] beforeChecksum = ByteUtils.concat(packet.length, packet.version, packet.payloadLength, new byte[]{1}, new byte[]{packet.type()}, packet.encrypted);
        // 计算校验
        int checksum = Crc.append(beforeChecksum);
        packet.checksum = ByteUtils.shortToBytes(checksum);
        return packet;
    }

}
