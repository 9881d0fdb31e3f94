// Stand-in for Umeng push's PushAgent: push is not rebuilt, so it does nothing.
package com.umeng.message;

import android.content.Context;

/**
 * Push registration (no-op).
 */
public final class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    private PushAgent() {
    }

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppStart() {
    }
}
