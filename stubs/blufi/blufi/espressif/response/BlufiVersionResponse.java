/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif): the device's version reply,
 * which this stand-in never requests.
 */
package blufi.espressif.response;

public class BlufiVersionResponse {
}
