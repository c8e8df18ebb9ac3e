package com.ixderex.music;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static int img_tag=0x7f020000;
    }
}
