/*
 * Turns each message from the connection into one dispatch call. A message shorter than the header
 * is logged and dropped. For any other message, command, arg1 and arg2 are read at offsets 4, 8
 * and 12, and the bytes after the header, up to the declared length, become the data.
 */
package app.pelmetro;

import android.util.Log;

import com.actions.ibluz.a.c_2;

import java.util.Arrays;

/**
 * Decodes each message the device sends (see Codec) into a dispatch call.
 */
public class CommandHandler implements c_2.Receiver {
    public interface Callback {
        void dispatch(int command, int arg1, int arg2, byte[] data);
    }

    /**
     * While this is null, messages are still checked and then dropped.
     */
    private Callback callback = null;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(byte[] message) {
        if (message.length < Codec.HEADER_SIZE) {
            Log.w("CommandHandler", "message too short: " + message.length);
            return;
        }
        // Clamps the declared length to between 16 and the array's size. For example, a declared
        // 40 in a 30-byte message gives 14 data bytes, and a declared 5 gives empty data.
        int length = Math.min(Math.max(Codec.Reader.readShort(message, 6) & 0xFFFF, Codec.HEADER_SIZE), message.length);
        if (callback != null) {
            callback.dispatch(Codec.Reader.readShort(message, 4) & 0xFFFF, Codec.Reader.readInt(message, 8),
                    Codec.Reader.readInt(message, 12), Arrays.copyOfRange(message, Codec.HEADER_SIZE, length));
        }
    }
}
