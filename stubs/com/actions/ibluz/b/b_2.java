// Stand-in for the Actions iBluz SDK's controller listeners (obfuscated name com.actions.ibluz.b.b_2),
// written from the one caller, S1001UpdateActivity. The controller itself is app.pelmetro.BluzClient,
// and the raw data listener g_2 is Protocol.RawDataListener.
package com.actions.ibluz.b;

public interface b_2 {

    /** The controller is ready. */
    interface k {
        void a();
    }

    /** A dialog from the device: cancelled, an error code, or shown. */
    interface l {
        void a();

        void a(int code);

        void a(int type, int id, a_2 dialogInfo);
    }

    interface j {
        void a(boolean enabled);

        void b(boolean enabled);

        void c(boolean enabled);

        void d(boolean enabled);
    }

    /** Mode changes. */
    interface i {
        void a(int mode);

        void a(int mode, boolean flag);

        void b(int mode);

        void b(int value, boolean flag);
    }

    /** What a device dialog shows. */
    class a_2 {
    }
}
