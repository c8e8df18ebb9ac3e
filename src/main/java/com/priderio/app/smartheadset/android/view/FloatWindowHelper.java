/*
 * Holds static state for a floating view shown through the window manager. removeFloatView takes
 * the view stored in attachedView out of the window, but only while it is on screen.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class FloatWindowHelper {

    private static float touchX = 0;
    private static float touchY = 0;
    private static float touchRaw = 0;

    private static WindowManager windowManager = null;
    private static View floatView = null;
    public static WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public static int xOffset = 0;
    public static int yOffset = 20;
    private static View attachedView = null;

    public static void removeFloatView(Context context) {

        // The window manager is looked up once and cached in a static field, so later calls work
        // even with a null context.
        if (windowManager == null && context != null) {

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        // Nothing happens when no view is attached or the view is not currently shown.
        if (attachedView != null && attachedView.isShown()) {
            if (windowManager != null) {
                windowManager.removeView(attachedView);
            }
        }
    }
}
