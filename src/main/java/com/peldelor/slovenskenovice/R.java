package com.peldelor.slovenskenovice;

public final class R {
    public static final class styleable {
        // CompactButton=2130771968;
        public static final int[] CompactButton = { 0x7f010000 };
        // CompactButton_text=0;
        public static final int CompactButton_text = 0;
    };
}
