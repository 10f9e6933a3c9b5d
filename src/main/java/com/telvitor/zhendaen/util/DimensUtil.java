package com.telvitor.zhendaen.util;

import android.content.Context;

public class DimensUtil {

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dp2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
