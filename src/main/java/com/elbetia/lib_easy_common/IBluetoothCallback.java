/*
 * Receives every result from BluetoothClient; each method has an empty body, so a subclass
 * overrides only the events it needs.
 */
package com.elbetia.lib_easy_common;

import com.elbetia.lib_easy_common.bean.Wifi;

import java.util.List;

public abstract class IBluetoothCallback {

    // region 连接
    public void onConnectResult(boolean pConnect) {
    }

    /**
     * connect is true only for GATT_SUCCESS with STATE_CONNECTED; status and newState are the raw
     * GATT values.
     */
    public void onConnectStateChange(boolean connect, int status, int newState) {

    }

    /**
     * Called when retry runs with five attempts already used; the counter then restarts at zero.
     */
    public void onRetryFailed() {

    }

    // endregion

    // region 密钥协商成功
    public void onNegotiateSecurityResult(boolean pNegotiateSecurityResult) {
    }

    public void onDisableNegotiateSecurityResult(boolean pNegotiateSecurityResult) {
    }

    public void onRequestWifiInfo(Wifi pWifi) {
    }

    public void onRequestDeviceWifiScan(List<Wifi> pWifis) {
    }

    public void onError(int errCode) {
    }

    // endregion

    public void onRequestConfigureWifi(boolean pConfigureWifi) {

    }

    public void onPostCustomDataResult(boolean isSuccess, byte[] customData) {

    }

    public void onReceiveCustomData(boolean isSuccess, byte[] customData) {

    }



    /**
     * All string values are null when the reply code is not 200 or when the request could not be
     * encrypted.
     */
    public void onCommOutputData(boolean isSuccess
            , String deviceId
            , String outputP1
            , String outputP2
            , String outputE1
            , String outputE2
            , String outputTE1
            , String outputTE2
            , String rtime

                                 ) {}

    public void onCommInfo(boolean isSuccess, String deviceId, String devVer, String isol, String customAppId) {

    }

    public void onGetSi(boolean isSuccess, String deviceId, String og, String isce1, String isce2, String oe, String nc) {

    }


}
