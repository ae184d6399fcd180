/*
 * Exposes the Welbedex SDK's packet builders and reply parsers to JavaScript through Capacitor.
 * Each package method gets a request packet from WelbedexApi.INSTANCE() and resolves with it as a
 * data array of integers from 0 to 255. Each parse method takes a reply in that form, turns it
 * back into bytes, passes it to the matching SDK parser and resolves with a success flag plus any
 * decoded fields. The plugin holds no state and sends nothing itself, so the caller carries each
 * packet to the device and feeds the reply to the parse method paired with that request.
 */
package de.brisarel.app.plugins.welbedex;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.welbedex.sdk.api.WelbedexApi;
import com.welbedex.sdk.api.bean.Response;
import com.welbedex.sdk.api.bean.WifiInfo;

/**
 * JavaScript reaches these methods through the plugin registered under the name Welbedex.
 */
@CapacitorPlugin(name = "Welbedex")
public class WelbedexPlugin extends Plugin {

  public static final String TAG = "Welbedex";

  /**
   * These messages reject a call early when a required argument is absent, instead of letting it
   * fail later with a less specific error.
   */
  public static final String ERROR_DATA_MISSING = "data must be provided.";
  public static final String ERROR_SSID_MISSING = "ssid must be provided.";
  public static final String ERROR_PASSWORD_MISSING = "password must be provided.";

  /**
   * Resolves with the received value under the same key, which checks the bridge round trip
   * without touching the SDK.
   */
  @PluginMethod
  public void echo(PluginCall call) {
    try {
      String value = call.getString("value");
      JSObject result = new JSObject();
      result.put("value", value);
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  //
  // Connection to Datalogger
  //
  @PluginMethod
  public void packageConnectBle(PluginCall call) {
    try {
      // The SDK builds the whole request, so the plugin never sees or changes the packet layout.
      byte[] packet = WelbedexApi.INSTANCE().packageConnectBle();

      JSObject result = new JSObject();
      // The signed bytes are widened here, so a byte of -1 reaches JavaScript as 255.
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseConnectBleResponse(PluginCall call) {
    try {
      // A missing data argument is caught here with ERROR_DATA_MISSING; without this check the
      // helper would fail on a null array.
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      // An element that is not a number makes getInt throw a JSONException, which ends in the
      // catch below.
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      // The response is used untyped, and only its success flag is read.
      Response response = WelbedexApi.INSTANCE().parseConnectBleResponse(bytes);

      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  //
  // WIFI
  //
  @PluginMethod
  public void packageReadWifiNameAndWifiPassword(PluginCall call) {
    try {
      byte[] packet = WelbedexApi.INSTANCE().packageReadWifiNameAndWifiPassword();

      JSObject result = new JSObject();
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseReadWifiNameAndWifiPasswordResponse(PluginCall call) {
    try {
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      Response<WifiInfo> response = WelbedexApi.INSTANCE().parseReadWifiNameAndWifiPasswordResponse(bytes);

      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      // The credentials are added only on success, so a failed read resolves with success false
      // and no ssid or password keys.
      if (response.isSuccess()) {
        result.put("ssid", response.getValue().getWifiName());
        result.put("password", response.getValue().getWifiPassWord());
      }
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void packageReadWifiList(PluginCall call) {
    try {
      byte[] packet = WelbedexApi.INSTANCE().packageReadWifiList();

      JSObject result = new JSObject();
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseReadWifiListResponse(PluginCall call) {
    try {
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      // The SDK returns the names as a string array that is copied out only when parsing
      // succeeded.
      Response<String[]> response = WelbedexApi.INSTANCE().parseReadWifiListResponse(bytes);

      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      if (response.isSuccess()) {
        String[] wifiNamesArray = response.getValue();
        JSArray wifiNames = new JSArray();
        // The names keep the SDK's order, and a duplicate name is kept as many times as it
        // appears.
        for (String wifiName : wifiNamesArray) {
          wifiNames.put(wifiName);
        }
        result.put("list", wifiNames);
      }
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void packageSetWifiNameAndWifiPassword(PluginCall call) {
    try {
      // The ssid is checked before the password, so a call missing both is rejected with
      // ERROR_SSID_MISSING. Only null is refused, which means empty strings pass through to the
      // SDK.
      String ssid = call.getString("ssid");
      if (ssid == null) {
        call.reject(ERROR_SSID_MISSING);
        return;
      }
      String password = call.getString("password");
      if (password == null) {
        call.reject(ERROR_PASSWORD_MISSING);
        return;
      }
      // Both credentials go into the packet, which must then reach the device before the reply can
      // be parsed.
      byte[] packet = WelbedexApi.INSTANCE().packageSetWifiNameAndWifiPassword(ssid, password);

      JSObject result = new JSObject();
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseSetWifiNameAndWifiPasswordResponse(PluginCall call) {
    try {
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      // As with the connect reply, only the success flag is returned, so a rejected setting shows
      // up as success false rather than as a rejection.
      Response response = WelbedexApi.INSTANCE().parseSetWifiNameAndWifiPasswordResponse(bytes);


      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void packageReadWifiStatus(PluginCall call) {
    try {
      byte[] packet = WelbedexApi.INSTANCE().packageReadWifiStatus();

      JSObject result = new JSObject();
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseReadWifiStatusResponse(PluginCall call) {
    try {
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      // Only success is reported, so whatever status details the SDK decodes are not passed to
      // JavaScript.
      Response response = WelbedexApi.INSTANCE().parseReadWifiStatusResponse(bytes);

      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  //
  // Server Connection
  //
  @PluginMethod
  public void packageReadServerStatus(PluginCall call) {
    try {
      // The request needs no arguments, so it can be built at any time, independent of earlier
      // calls to this plugin.
      byte[] packet = WelbedexApi.INSTANCE().packageReadServerStatus();

      JSObject result = new JSObject();
      result.put("data", WelbedexHelper.convertByteArrayToJsonArray(packet));
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void parseReadServerStatusResponse(PluginCall call) {
    try {
      JSArray data = call.getArray("data");
      if (data == null) {
        call.reject(ERROR_DATA_MISSING);
        return;
      }
      byte[] bytes = WelbedexHelper.convertJsonArrayToByteArray(data);

      // The reply must come from the server status request; this method only passes the bytes to
      // the SDK's matching parser and reports its success flag.
      Response response = WelbedexApi.INSTANCE().parseReadServerStatusResponse(bytes);

      JSObject result = new JSObject();
      result.put("success", response.isSuccess());
      call.resolve(result);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
      call.reject(e.getMessage());
    }
  }
}
