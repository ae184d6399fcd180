/*
 * Drives the Capacitor plugin end to end. call posts a JSON message to the WebView's androidBridge
 * interface as the web app's script would, waits until the bridge's executor has handled it, runs
 * the main looper, and reads the JSON argument of the last script Capacitor evaluated. Package
 * methods return packets as a JSON byte array that Datalogger.open decrypts; parse methods are
 * given Datalogger replies the same way.
 */
package de.brisarel.app.plugins.welbedex;

import static com.welbedex.sdk.api.Datalogger.frame;
import static com.welbedex.sdk.api.Datalogger.open;
import static com.welbedex.sdk.api.Datalogger.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each call goes in as the web app's JavaScript sends it and its reply is read as Capacitor
 * evaluates it in the WebView; the datalogger is played by {@link com.welbedex.sdk.api.Datalogger}.
 */
@RunWith(RobolectricTestRunner.class)
public class WelbedexPluginTest {

    private Bridge bridge;
    private int callbackId;

    @Before
    public void startCapacitor() {
        // A WebView package and version are registered before the activity is built, so the bridge
        // has one to find when it sets up its WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        bridge = Robolectric.buildActivity(BridgeActivity.class).setup().get().getBridge();
    }

    private JSONObject call(String method, String options) throws Exception {
        WebView webView = bridge.getWebView();
        String message = "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"Welbedex\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        // The countdown is queued on the bridge's executor behind the plugin call, so it runs only
        // after the message was handled; ten seconds bounds the wait.
        CountDownLatch handled = new CountDownLatch(1);
        bridge.execute(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // The reply reaches the WebView through the main thread, so the looper must run before the
        // reply can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        System.out.println(message + "\n  -> " + js);
        // The evaluated script wraps the reply object in a call; the text between its first '('
        // and last ')' is that object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private byte[] request(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.getBoolean("success"));
        // Packets come back as data.data, a JSON array of byte values.
        return WelbedexHelper.convertJsonArrayToByteArray(reply.getJSONObject("data").getJSONArray("data"));
    }

    private JSONObject parse(String method, byte[] datalogger) throws Exception {
        JSONObject reply = call(method, "{\"data\":" + WelbedexHelper.convertByteArrayToJsonArray(datalogger) + "}");
        assertTrue(reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * A two-byte big-endian count, then each register as two bytes with only the low byte set, so
     * counts or registers above 255 would not fit; registers(0x38, 0x39) gives {0, 2, 0, 0x38, 0,
     * 0x39}.
     */
    private static byte[] registers(int... registers) {
        byte[] bytes = new byte[2 + registers.length * 2];
        bytes[1] = (byte) registers.length;
        for (int i = 0; i < registers.length; i++) {
            bytes[3 + 2 * i] = (byte) registers[i];
        }
        return bytes;
    }

    /**
     * Only the prefix is compared, as the decrypted body may run on past the expected bytes.
     */
    private static void assertOpens(byte[] expected, byte[] request) {
        assertArrayEquals(expected, Arrays.copyOf(open(request), expected.length));
    }

    @Test
    public void echo() throws Exception {
        assertEquals("hi", call("echo", "{\"value\":\"hi\"}").getJSONObject("data").getString("value"));
    }

    @Test
    public void connectToTheDatalogger() throws Exception {
        // The token comes from the WELBEDEX_KEY1 environment variable; without it getenv returns
        // null and the test throws.
        byte[] token = System.getenv("WELBEDEX_KEY1").getBytes();
        byte[] request = request("packageConnectBle", "{}");
        // frame count, frames length, then the token frame at index 0x36
        assertOpens(new byte[]{0, 1, 0, (byte) (4 + token.length), 0, 0x36, 0, (byte) token.length}, request);
        // The token's bytes follow that 8-byte header unchanged.
        assertEquals(new String(token), new String(open(request), 8, token.length));
        // A reply with status 0 and no frames counts as success.
        assertTrue(parse("parseConnectBleResponse", reply(0)).getBoolean("success"));
    }

    @Test
    public void readWifiNameAndPassword() throws Exception {
        assertOpens(registers(0x38, 0x39), request("packageReadWifiNameAndWifiPassword", "{}"));
        JSONObject wifi = parse("parseReadWifiNameAndWifiPasswordResponse",
                reply(0, frame(0x38, "home".getBytes()), frame(0x39, "secret".getBytes())));
        assertTrue(wifi.getBoolean("success"));
        assertEquals("home", wifi.getString("ssid"));
        assertEquals("secret", wifi.getString("password"));
    }

    @Test
    public void readWifiList() throws Exception {
        assertOpens(registers(0x4b), request("packageReadWifiList", "{}"));
        // Count 3, then each name as a length byte and its bytes, with a comma between names and 0
        // at the end.
        byte[] list = {3, 4, 'h', 'o', 'm', 'e', ',', 3, 'l', 'a', 'b', ',', 5, 'g', 'u', 'e', 's', 't', 0};
        JSONObject wifi = parse("parseReadWifiListResponse", reply(0, frame(0x4b, list)));
        assertTrue(wifi.getBoolean("success"));
        assertEquals(new JSONArray("[\"home\",\"lab\",\"guest\"]").toString(), wifi.getJSONArray("list").toString());
    }

    @Test
    public void setWifiNameAndPassword() throws Exception {
        byte[] request = request("packageSetWifiNameAndWifiPassword", "{\"ssid\":\"home\",\"password\":\"pw\"}");
        // Count 2, frames length 14 = (4 + 4) + (4 + 2): each frame has a 2-byte index and a
        // 2-byte length before its text.
        assertOpens(new byte[]{0, 2, 0, 14, 0, 0x38, 0, 4, 'h', 'o', 'm', 'e', 0, 0x39, 0, 2, 'p', 'w'}, request);
        assertTrue(parse("parseSetWifiNameAndWifiPasswordResponse", reply(0)).getBoolean("success"));
    }

    @Test
    public void readWifiStatus() throws Exception {
        assertOpens(registers(0x3c), request("packageReadWifiStatus", "{}"));
        assertTrue(parse("parseReadWifiStatusResponse", reply(0, frame(0x3c, "0".getBytes()))).getBoolean("success"));
    }

    @Test
    public void readServerStatus() throws Exception {
        assertOpens(registers(0x3c), request("packageReadServerStatus", "{}"));
        assertTrue(parse("parseReadServerStatusResponse", reply(0, frame(0x3c, "16".getBytes()))).getBoolean("success"));
    }

    @Test
    public void missingArgumentsAreRejectedWithTheirMessage() throws Exception {
        for (String parse : new String[]{"parseConnectBleResponse", "parseReadWifiNameAndWifiPasswordResponse",
                "parseReadWifiListResponse", "parseSetWifiNameAndWifiPasswordResponse", "parseReadWifiStatusResponse",
                "parseReadServerStatusResponse"}) {
            // Empty options leave out data, so each parser fails with the data-missing message.
            JSONObject reply = call(parse, "{}");
            assertEquals(false, reply.getBoolean("success"));
            assertEquals(WelbedexPlugin.ERROR_DATA_MISSING, reply.getJSONObject("error").getString("message"));
        }
        // Either missing field gives its own message, even when the other one is present.
        assertEquals(WelbedexPlugin.ERROR_SSID_MISSING, call("packageSetWifiNameAndWifiPassword", "{\"password\":\"pw\"}")
                .getJSONObject("error").getString("message"));
        assertEquals(WelbedexPlugin.ERROR_PASSWORD_MISSING, call("packageSetWifiNameAndWifiPassword", "{\"ssid\":\"home\"}")
                .getJSONObject("error").getString("message"));
    }
}
