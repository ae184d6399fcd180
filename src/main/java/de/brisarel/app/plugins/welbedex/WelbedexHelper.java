/*
 * Converts byte packets to and from JSON arrays of integers, so that each byte crosses the bridge
 * as a value from 0 to 255.
 */
package de.brisarel.app.plugins.welbedex;

import org.json.JSONArray;
import org.json.JSONException;

public class WelbedexHelper {

  public static JSONArray convertByteArrayToJsonArray(byte[] data) {
    if (data == null) return null;
    JSONArray array = new JSONArray();
    for (byte b : data) {
      array.put(b & 0xFF); // Convert signed byte to unsigned int (0-255)
    }
    return array;
  }

  /**
   * A null array throws a NullPointerException, and values outside 0 to 255 keep only their low
   * eight bits, so 256 becomes 0.
   */
  public static byte[] convertJsonArrayToByteArray(JSONArray array) throws JSONException {
    byte[] result = new byte[array.length()];
    for (int i = 0; i < array.length(); i++) {
      result[i] = (byte) array.getInt(i); // Convert unsigned int to signed byte
    }
    return result;
  }
}
