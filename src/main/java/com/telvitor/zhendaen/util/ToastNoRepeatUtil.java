package com.telvitor.zhendaen.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows every message through one Toast, so repeated calls replace the text instead of queueing.
 */
public class ToastNoRepeatUtil {

    private static Toast toast;

    public static void show(Context context, String text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }
}
