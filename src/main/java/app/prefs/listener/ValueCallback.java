/*
 * Receives a boolean or a byte array; IntCallback adds int-valued methods.
 */
package app.prefs.listener;

public interface ValueCallback {

    void acceptBoolean(boolean value);

    void acceptBytes(byte[] data);

}
