/*
 * Static helper that defers work through one shared Handler: post wraps a runnable in a message,
 * and handleMessage runs it when the message is delivered. The handler is built with the
 * no-argument constructor during class initialization, so it binds to the Looper of the thread
 * that first uses this class.
 */
package com.priderio.app.smartheadset.android.view;

import android.os.Handler;
import android.os.Message;

public class UiHandler {

    private static final Handler handler = new MessageHandler();

    // Runs the runnable on the handler's thread after a 16 ms delay
    public static void post(Runnable runnable) {
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = runnable;
        // Earlier posts are not cancelled, so every posted runnable runs.
        handler.sendMessageDelayed(msg, 16);
    }

    private static class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Messages with a null obj or any other what value are ignored.
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    }
}
