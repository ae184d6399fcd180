/*
 * Singleton implementation built on Frame, FramesPacket, RegistersPacket, Crc and AesCipher. Write
 * requests (connect, set Wi-Fi) build frames that each hold an index, its two-byte form, a payload
 * and a two-byte payload length, and FramesPacket serializes them; read requests list register
 * indexes for RegistersPacket. Every reply must first pass Crc.isValid. Register reads are split
 * into frames by RegistersPacket.parseFrames, while connect, set and Wi-Fi-list replies have their
 * middle bytes decrypted with AesCipher. Every parser returns Response.fail when the CRC or shape
 * checks fail.
 */
package com.welbedex.sdk.api;

import frame.Frame;

import android.text.TextUtils;

import codec.ByteUtils;
import codec.AesCipher;
import codec.Crc;

import com.welbedex.sdk.api.bean.Response;
import com.welbedex.sdk.api.bean.WifiInfo;

import command.FramesPacket;
import command.RegistersPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Growatt协议
 */
public final class WelbedexApi implements IWelbedexApi {

    /**
     * The instance is created when Holder is first loaded, which happens on the first INSTANCE()
     * call; class initialization runs only once.
     */
    public static class Holder {
        private static final WelbedexApi INSTANCE = new WelbedexApi();

        private Holder() {
        }
    }

    private WelbedexApi() {
    }

    public static IWelbedexApi INSTANCE() {
        return Holder.INSTANCE;
    }

    @Override
    public byte[] packageConnectBle() {
        // The value from NativeLib becomes the payload of the single frame with index 0x36.
        String key1 = NativeLib.instance().getKey1();

        ArrayList<Frame> frames = new ArrayList<>();

        Frame frame = new Frame();
        frame.index = 0x36;
        frame.indexBytes = ByteUtils.shortToBytes(frame.index);
        // getBytes uses the platform default charset.
        byte[] payload = key1.getBytes();
        frame.payload = payload;
        frame.lengthBytes = ByteUtils.shortToBytes(payload.length);
        frames.add(frame);

        FramesPacket framesPacket = FramesPacket.fromFrames(frames);
        return framesPacket.toBytes();
    }

    @Override
    public byte[] packageReadServerStatus() {
        // This builds the same request as packageReadWifiStatus (register 0x3c); only the two
        // parsers read the reply differently.
        int[] registers = {0x3c};

        RegistersPacket registersPacket = RegistersPacket.fromValues(registers);
        return registersPacket.toBytes();
    }

    @Override
    public byte[] packageReadWifiList() {
        int[] registers = {0x4b};

        RegistersPacket registersPacket = RegistersPacket.fromValues(registers);
        return registersPacket.toBytes();
    }

    @Override
    public byte[] packageReadWifiNameAndWifiPassword() {
        // Both registers go in one request, and the parser tells the frames apart by index.
        int[] registers = {0x38, 0x39};

        RegistersPacket registersPacket = RegistersPacket.fromValues(registers);
        return registersPacket.toBytes();
    }

    @Override
    public byte[] packageReadWifiStatus() {
        int[] registers = {0x3c};

        RegistersPacket registersPacket = RegistersPacket.fromValues(registers);
        return registersPacket.toBytes();
    }

    @Override
    public byte[] packageSetWifiNameAndWifiPassword(String wifiName, String wifiPassword) {
        ArrayList<Frame> frames = new ArrayList<>();

        Frame frame1 = new Frame();
        frame1.index = 0x38;
        frame1.indexBytes = ByteUtils.shortToBytes(frame1.index);
        // Writes use indexes 0x38 and 0x39, the same ones read back by
        // packageReadWifiNameAndWifiPassword.
        byte[] payload1 = wifiName.getBytes();
        frame1.payload = payload1;
        frame1.lengthBytes = ByteUtils.shortToBytes(payload1.length);
        frames.add(frame1);

        Frame frame2 = new Frame();
        frame2.index = 0x39;
        frame2.indexBytes = ByteUtils.shortToBytes(frame2.index);
        byte[] payload2 = wifiPassword.getBytes();
        frame2.payload = payload2;
        frame2.lengthBytes = ByteUtils.shortToBytes(payload2.length);
        frames.add(frame2);

        FramesPacket framesPacket = FramesPacket.fromFrames(frames);
        return framesPacket.toBytes();
    }

    @Override
    public Response parseConnectBleResponse(byte[] source) {
        if (Crc.isValid(source) && source.length >= 10) {
            // Drops an 8-byte header and the last 2 bytes. For example, a 42-byte reply yields 32
            // bytes copied from offsets 8 to 39.
            byte[] encrypt = new byte[source.length - 10];
            System.arraycopy(source, 8, encrypt, 0, encrypt.length);
            byte[] decrypt = AesCipher.decrypt(encrypt);
            int resultCodeIndex = 12;
            // Success only when the decrypted byte 12 is zero; a null or shorter result fails.
            if (decrypt != null && decrypt.length > resultCodeIndex && decrypt[resultCodeIndex] == 0x00) {
                return Response.success(null);
            }
        }
        return Response.fail();
    }

    @Override
    public Response parseReadServerStatusResponse(byte[] source) {
        if (Crc.isValid(source)) {
            ArrayList<Frame> frames = RegistersPacket.parseFrames(source);
            String serverStatus = "";
            // A status is read only when exactly one frame is present; otherwise it stays "" and
            // the reply fails. Only "3", "4" and "16" count as success.
            if (frames.size() == 1) {
                Frame frame = frames.get(0);
                serverStatus = frame.asString();
            }
            if ("3".equals(serverStatus) || "4".equals(serverStatus) || "16".equals(serverStatus)) {
                return Response.success(null);
            }
        }
        return Response.fail();
    }

    @Override
    public Response<String[]> parseReadWifiListResponse(byte[] source) {
        if (Crc.isValid(source) && source.length >= 10) {
            byte[] encrypt = new byte[source.length - 10];
            System.arraycopy(source, 8, encrypt, 0, encrypt.length);

            byte[] decrypt = AesCipher.decrypt(encrypt);

            ArrayList<String> wifiNames = new ArrayList<>();

            // Byte 17 holds the name count and byte 18 the first name's length. Each name is
            // followed by two bytes. For example, with a count of 2 and length 4, the first name
            // is bytes 19–22, index moves to 25, and the next name starts there.
            int index = 17;
            if (decrypt == null || decrypt.length <= index + 1) {
                return Response.fail();
            }
            int wifiNumber = decrypt[index] & 0xFF;
            index++;
            int length = decrypt[index] & 0xFF;
            index++;
            for (int i = 0; i < wifiNumber; i++) {
                // Stops early when a name would reach the final byte, so the array can hold fewer
                // names than the count says.
                if (index < 0 || index + length >= decrypt.length) {
                    break;
                }
                byte[] wifiNameBytes = new byte[length];
                System.arraycopy(decrypt, index, wifiNameBytes, 0, length);
                String wifiName = new String(wifiNameBytes, StandardCharsets.UTF_8);
                index = index + length;
                index = index + 2;
                if (index < decrypt.length) {
                    // the next name's length sits in the byte just before it
                    length = decrypt[index - 1] & 0xFF;
                }
                wifiNames.add(wifiName);
            }
            // Also succeeds with an empty array when the count is 0.
            return Response.success(wifiNames.toArray(new String[]{}));
        }
        return Response.fail();
    }

    @Override
    public Response<WifiInfo> parseReadWifiNameAndWifiPasswordResponse(byte[] source) {
        if (Crc.isValid(source)) {
            ArrayList<Frame> frames = RegistersPacket.parseFrames(source);
            String wifiName = null;
            String wifiPassword = null;
            // If an index repeats, the later frame wins.
            for (Frame frame : frames) {
                if (frame.index == 0x38) {
                    wifiName = frame.asString();
                } else if (frame.index == 0x39) {
                    wifiPassword = frame.asString();
                }
            }
            // A missing or empty name or password becomes "", so WifiInfo never gets null and the
            // read succeeds even when neither frame is present.
            if (TextUtils.isEmpty(wifiName)) {
                wifiName = "";
            }
            if (TextUtils.isEmpty(wifiPassword)) {
                wifiPassword = "";
            }
            return Response.success(new WifiInfo(wifiName, wifiPassword));
        }
        return Response.fail();
    }

    @Override
    public Response parseReadWifiStatusResponse(byte[] source) {
        if (Crc.isValid(source)) {
            ArrayList<Frame> frames = RegistersPacket.parseFrames(source);
            String connectStatus = "";
            if (frames.size() == 1) {
                Frame frame = frames.get(0);
                connectStatus = frame.asString();
            }
            // Only "0" counts as success; no frame or several frames leave "" and fail.
            if ("0".equals(connectStatus)) {
                return Response.success(null);
            }
        }
        return Response.fail();
    }

    @Override
    public Response parseSetWifiNameAndWifiPasswordResponse(byte[] source) {
        // Uses the same header/trailer trim and byte-12 result check as parseConnectBleResponse.
        if (Crc.isValid(source) && source.length >= 10) {
            byte[] encrypt = new byte[source.length - 10];
            System.arraycopy(source, 8, encrypt, 0, encrypt.length);
            byte[] decrypt = AesCipher.decrypt(encrypt);
            int resultCodeIndex = 12;
            if (decrypt != null && decrypt.length > resultCodeIndex && decrypt[resultCodeIndex] == 0x00) {
                return Response.success(null);
            }
        }
        return Response.fail();
    }

}
