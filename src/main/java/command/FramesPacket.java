/*
 * Builds an encrypted 0x18 packet that carries a list of parameter frames. fromFrames writes each
 * frame's index, length and payload bytes into body, then puts the zero ID, frame count and total
 * length in front. It pads the result to a multiple of 16 and encrypts it with AesCipher. It then
 * fills the inherited header fields and computes a checksum over the header and ciphertext,
 * leaving the packet ready for Packet.toBytes.
 */
package command;

import codec.AesCipher;
import codec.ByteUtils;
import codec.Crc;
import frame.Frame;

import java.util.ArrayList;

public final class FramesPacket extends Packet {

    /**
     * 未加密的参数帧个数
     */
    public byte[] frameCountBytes = new byte[2];

    public int totalLength;

    public byte[] totalLengthBytes;

    /**
     * 未加密的帧数据
     */
    public byte[] body;

    public static FramesPacket fromFrames(ArrayList<Frame> frames) {
        FramesPacket packet = new FramesPacket();
        // 1. 初始化参数
        packet.totalLength = 0;
        for (Frame frame : frames) {
            // totalLength must fit in 16 bits, because shortToBytes keeps only its low two bytes.
            packet.totalLength += (frame.indexBytes.length + frame.lengthBytes.length + frame.payload.length);
        }
        packet.totalLengthBytes = ByteUtils.shortToBytes(packet.totalLength);
        packet.body = new byte[packet.totalLength];
        int totalCount = 0;
        for (Frame frame : frames) {
            int size = frame.indexBytes.length + frame.lengthBytes.length + frame.payload.length;
            byte[] bytes = ByteUtils.concat(frame.indexBytes, frame.lengthBytes, frame.payload);
            System.arraycopy(bytes, 0, packet.body, totalCount, size);
            totalCount += size;
        }
        // 2. 初始化帧
        packet.frameCountBytes = ByteUtils.shortToBytes(frames.size());
        // 3. 生成未加密的数据
        int lengthBeforePadding = packet.zeroId.length + packet.frameCountBytes.length + packet.totalLengthBytes.length + packet.body.length;
        // 16byte 对齐
        int remainder = lengthBeforePadding % 16;
        // 余数为0 不需要 padding
        if (remainder == 0) {
            packet.padding = new byte[0];
        } else {
            // Example: one frame with a 2-byte index, a 2-byte length and a 4-byte payload makes
            // body 8 bytes, so 10 + 2 + 2 + 8 = 22 bytes. 22 % 16 = 6, which gives 10 padding
            // bytes and 32 plaintext bytes.
            packet.padding = new byte[16 - remainder];
        }
        // This is body plus a fixed 16 and leaves out padding. Padding is added back in
        // packetLength below.
        packet.bodyLength = packet.body.length + 16;
        packet.payloadLength = ByteUtils.shortToBytes(packet.bodyLength);
        // 4. 加密数据域
        byte[] unEncryptedBodyBytes = ByteUtils.concat(packet.zeroId, packet.frameCountBytes, packet.totalLengthBytes, packet.body, packet.padding);
        packet.encrypted = AesCipher.encrypt(unEncryptedBodyBytes);
        // 5. 生成数据包
        int packetLength = packet.bodyLength + 4 + packet.padding.length + 2;
        // Continuing the example, bodyLength is 24, so packetLength = 24 + 4 + 10 + 2 = 40.
        packet.length = ByteUtils.shortToBytes(packetLength);
        // crc 校验
        byte[] beforeChecksum = ByteUtils.concat(packet.length, packet.version, packet.payloadLength, new byte[]{1}, new byte[]{packet.type()}, packet.encrypted);
        // 计算校验
        int checksum = Crc.append(beforeChecksum);
        // The checksummed bytes are in the same order as the bytes toBytes emits before the
        // checksum.
        packet.checksum = ByteUtils.shortToBytes(checksum);
        return packet;
    }

    /**
     * 获取协议数据类型码
     */
    @Override
    public byte type() {
        return 0x18;
    }

}
