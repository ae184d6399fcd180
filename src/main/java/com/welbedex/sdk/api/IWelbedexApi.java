/*
 * Pairs each device request builder (package*) with a parser for the reply (parse*). Builders
 * return the bytes to send, and parsers take the raw reply and return a Response. Only the Wi-Fi
 * list and name/password parsers return data.
 */
package com.welbedex.sdk.api;

import com.welbedex.sdk.api.bean.Response;
import com.welbedex.sdk.api.bean.WifiInfo;

/**
 * Growatt协议封装包接口
 */
public interface IWelbedexApi {

    byte[] packageConnectBle();

    byte[] packageReadServerStatus();

    byte[] packageReadWifiList();

    byte[] packageReadWifiNameAndWifiPassword();

    byte[] packageReadWifiStatus();

    byte[] packageSetWifiNameAndWifiPassword(String wifiName, String wifiPassword);

    Response parseConnectBleResponse(byte[] source);

    Response parseReadServerStatusResponse(byte[] source);

    Response<String[]> parseReadWifiListResponse(byte[] source);

    Response<WifiInfo> parseReadWifiNameAndWifiPasswordResponse(byte[] source);

    Response parseReadWifiStatusResponse(byte[] source);

    Response parseSetWifiNameAndWifiPasswordResponse(byte[] source);

}
