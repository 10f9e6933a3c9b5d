/*
 * Thin wrappers over android.util.Log for each level, all gated by the DBG flag, which starts
 * true. Prefixing an empty string turns a null message into the text "null".
 */
package com.telvitor.zhendaen.util;

import android.util.Log;

public class Logger {
    private static boolean DBG = true;

    public static void d(String tag, String tips){
        if (DBG){
            Log.d(tag, "" + tips);
        }
    }
    public static void i(String tag, String tips){
        if (DBG){
            Log.i(tag, "" + tips);
        }
    }
    public static void w(String tag, String tips){
        if (DBG){
            Log.w(tag, "" + tips);
        }
    }
    public static void e(String tag, String tips){
        if (DBG){
            Log.e(tag, "" +tips);
        }
    }

}
