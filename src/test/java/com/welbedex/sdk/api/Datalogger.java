package com.welbedex.sdk.api;

import codec.AesCipher;
import codec.ByteUtils;
import codec.Crc;

import java.util.Arrays;

/**
 * Plays the datalogger: builds its reply packets, and opens the request packets it receives.
 */
public final class Datalogger {

    /**
     * length (2), version (2), payload length (2), 1, type, AES body, CRC (2); the body is a 10-byte
     * id, 2 bytes, the status byte, then the frames.
     */
    public static byte[] reply(int status, byte[]... frames) {
        byte[] report = ByteUtils.concat(frames);
        byte[] body = ByteUtils.concat("0000000000".getBytes(), new byte[]{0, 1, (byte) status}, report);
        byte[] encrypted = AesCipher.encrypt(Arrays.copyOf(body, (body.length + 15) / 16 * 16));
        byte[] head = ByteUtils.concat(ByteUtils.shortToBytes(encrypted.length + 10), new byte[]{0, 6},
                ByteUtils.shortToBytes(report.length + 15), new byte[]{1, 0x19});
        byte[] packet = ByteUtils.concat(head, encrypted);
        return ByteUtils.concat(packet, ByteUtils.shortToBytes(Crc.append(packet)));
    }

    public static byte[] frame(int index, byte[] payload) {
        return ByteUtils.concat(ByteUtils.shortToBytes(index), ByteUtils.shortToBytes(payload.length), payload);
    }

    /**
     * The decrypted body of a request packet, after its 10-byte id.
     */
    public static byte[] open(byte[] request) {
        byte[] body = AesCipher.decrypt(Arrays.copyOfRange(request, 8, request.length - 2));
        return Arrays.copyOfRange(body, 10, body.length);
    }
}
