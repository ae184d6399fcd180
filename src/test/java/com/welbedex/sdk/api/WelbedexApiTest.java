/*
 * Checks the datalogger API against packets built by Datalogger. Requests must carry a valid CRC
 * and decrypt to their register list. The listed parsers must accept a good reply and refuse it
 * once a CRC byte or the status byte changes. Names that are read must survive non-ASCII text and
 * other encodings.
 */
package com.welbedex.sdk.api;

import static com.welbedex.sdk.api.Datalogger.frame;
import static com.welbedex.sdk.api.Datalogger.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codec.Crc;

import com.welbedex.sdk.api.bean.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class WelbedexApiTest {

    private final IWelbedexApi api = WelbedexApi.INSTANCE();

    @Test
    public void aBuiltPacketDecryptsToItsFieldsAndItsCrcRefusesAChangedByte() {
        byte[] packet = api.packageReadWifiList();
        assertTrue(Crc.isValid(packet));
        // Byte 9 lies in the encrypted body after the 8-byte header, so only the CRC check can
        // catch the flip.
        packet[9] ^= 1;
        assertFalse(Crc.isValid(packet));
        assertFalse(Crc.isValid(new byte[]{1}));
        // the register request carries its count and registers after the id
        assertArrayEquals(new byte[]{0, 2, 0, 0x38, 0, 0x39, 0, 0},
                java.util.Arrays.copyOf(Datalogger.open(api.packageReadWifiNameAndWifiPassword()), 8));
    }

    @Test
    public void everyParseRefusesABadCrcAndANonZeroStatus() {
        // Status 0 with a 0x3c frame; the server-status parser needs "3" there, as the next test
        // shows.
        byte[] ok = reply(0, frame(0x3c, "0".getBytes()));
        byte[] serverOk = reply(0, frame(0x3c, "3".getBytes()));
        // Each row pairs a parser with a reply it accepts, so the loop can show the same bytes
        // refused once the CRC changes; the Wi-Fi list reply holds count 1, then a name of length
        // 1, 'a', and a closing byte.
        Object[][] parsers = {
                {(Function<byte[], Boolean>) s -> api.parseConnectBleResponse(s).isSuccess(), ok},
                {(Function<byte[], Boolean>) s -> api.parseSetWifiNameAndWifiPasswordResponse(s).isSuccess(), ok},
                {(Function<byte[], Boolean>) s -> api.parseReadWifiStatusResponse(s).isSuccess(), ok},
                {(Function<byte[], Boolean>) s -> api.parseReadServerStatusResponse(s).isSuccess(), serverOk},
                {(Function<byte[], Boolean>) s -> api.parseReadWifiNameAndWifiPasswordResponse(s).isSuccess(), ok},
                {(Function<byte[], Boolean>) s -> api.parseReadWifiListResponse(s).isSuccess(),
                        reply(0, frame(0x4b, new byte[]{1, 1, 'a', 0}))},
        };
        for (Object[] parser : parsers) {
            @SuppressWarnings("unchecked")
            Function<byte[], Boolean> parse = (Function<byte[], Boolean>) parser[0];
            byte[] good = (byte[]) parser[1];
            assertTrue(parse.apply(good));
            byte[] badCrc = good.clone();
            // The last byte is the CRC's low byte.
            badCrc[badCrc.length - 1] ^= 1;
            assertFalse(parse.apply(badCrc));
        }
        // Same frame as ok, but with status byte 1, which each of the four status-checking parsers
        // below must refuse.
        byte[] failed = reply(1, frame(0x3c, "0".getBytes()));
        assertFalse(api.parseConnectBleResponse(failed).isSuccess());
        assertFalse(api.parseSetWifiNameAndWifiPasswordResponse(failed).isSuccess());
        assertFalse(api.parseReadWifiStatusResponse(failed).isSuccess());
        assertFalse(api.parseReadServerStatusResponse(reply(1, frame(0x3c, "3".getBytes()))).isSuccess());
    }

    @Test
    public void serverStatusSucceedsFor3And4And16Only() {
        for (String status : new String[]{"3", "4", "16"}) {
            assertTrue(status, api.parseReadServerStatusResponse(reply(0, frame(0x3c, status.getBytes()))).isSuccess());
        }
        for (String status : new String[]{"0", "1", "5", ""}) {
            assertFalse(status, api.parseReadServerStatusResponse(reply(0, frame(0x3c, status.getBytes()))).isSuccess());
        }
        // A second frame after the accepted status still makes the reply fail.
        assertFalse(api.parseReadServerStatusResponse(reply(0, frame(0x3c, "3".getBytes()), frame(0x3d, "3".getBytes()))).isSuccess());
    }

    @Test
    public void readingNameAndPasswordWithoutTheirFramesGivesEmptyStrings() {
        // A reply with no 0x38 or 0x39 frame yields empty strings, not nulls.
        WifiInfo info = api.parseReadWifiNameAndWifiPasswordResponse(reply(0, frame(0x40, "x".getBytes()))).getValue();
        assertEquals("", info.getWifiName());
        assertEquals("", info.getWifiPassWord());
    }

    @Test
    public void nonAsciiNamesComeBackWhole() {
        // Both names are multibyte in UTF-8, so frame lengths count bytes rather than characters.
        WifiInfo info = api.parseReadWifiNameAndWifiPasswordResponse(reply(0,
                frame(0x38, "Café".getBytes(StandardCharsets.UTF_8)), frame(0x39, "pä".getBytes(StandardCharsets.UTF_8)))).getValue();
        assertEquals("Café", info.getWifiName());
        assertEquals("pä", info.getWifiPassWord());
        // a name in another encoding keeps its byte length, so the next name is still found
        byte[] legacy = {(byte) 0xC4, (byte) 0xE3};
        // The expected name is those same two bytes decoded as UTF-8, and the length byte 2 lets
        // parsing skip exactly them to reach "b".
        String[] names = api.parseReadWifiListResponse(reply(0, frame(0x4b, new byte[]{2, 2, legacy[0], legacy[1], 0, 1, 'b', 0}))).getValue();
        assertArrayEquals(new String[]{new String(legacy, StandardCharsets.UTF_8), "b"}, names);
    }
}
