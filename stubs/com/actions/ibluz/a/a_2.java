// Stand-in for the Actions iBluz SDK's entry point (obfuscated name com.actions.ibluz.a.a_2),
// written from its callers.
package com.actions.ibluz.a;

import android.content.Context;

public class a_2 {

    public static b_2 a(Context context) {
        return new b_2(context);
    }
}
