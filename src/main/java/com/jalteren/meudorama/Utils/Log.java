/*
 * Thin wrappers over android.util.Log that write debug and error messages under the default
 * "MeuDorama" tag or a given one, gated by the DEBUG constant, which is true, so every call logs.
 */
package com.jalteren.meudorama.Utils;

public class Log {
    
    private static final String TAG = "MeuDorama";
    private static final boolean DEBUG = true;
    
    public static void log(String msg) {
        if (DEBUG) {
            android.util.Log.d(TAG, msg);
        }
    }
    
    public static void log(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }
    
    public static void error(String msg) {
        if (DEBUG) {
            android.util.Log.e(TAG, msg);
        }
    }
    
    public static void error(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }
}
