/*
 * Holds the fields shared by encrypted command packets and writes them in wire order: length, the
 * fixed version, payload length, a constant 1 byte, the subclass type code, the ciphertext and the
 * checksum. Subclasses fill length, payloadLength, encrypted and checksum before toBytes is
 * called, and concat skips any that are still null.
 */
package command;

import codec.ByteUtils;

public abstract class Packet {
    /**
     * 包总长度 未加密
     */
    public byte[] length;
    /**
     * 未加密 协议版本号
     */
    public final byte[] version = {0x00, 0x06};

    /**
     * 未加密 协议数据长度
     */
    public byte[] payloadLength;

    /**
     * 加密后的结果
     */
    public byte[] encrypted;

    /**
     * 校验字节
     */
    public byte[] checksum;
    /**
     * 协议数据长度
     */
    public int bodyLength;

    /**
     * 10个字节的固定字段
     */
    public final byte[] zeroId = "0000000000".getBytes();
    /**
     * 16字节对齐的填充
     */
    public byte[] padding;

    public abstract byte type();

    public final byte[] toBytes() {
        byte[] head = ByteUtils.concat(length, version, payloadLength, new byte[]{1});
        byte[] body = ByteUtils.concat(new byte[]{type()}, encrypted, checksum);
        return ByteUtils.concat(head, body);
    }
}
