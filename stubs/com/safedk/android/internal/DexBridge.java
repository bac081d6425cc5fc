// Stand-in for an ad SDK's start hook (not rebuilt): the SDK is absent, so there is nothing to start.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {}
}
