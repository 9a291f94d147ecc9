// Stand-in for com.whl.quickjs.android.QuickJSLoader of quickjs-wrapper (wang.harlon.quickjs:wrapper-android),
// which is not served and whose native library loads only on Android. The JS engine behind the stand-in
// QuickJSContext (GraalJS) is pure Java, so there is nothing to load.
package com.whl.quickjs.android;

public final class QuickJSLoader {
    private QuickJSLoader() {
    }

    public static void init() {
    }
}
