// Stand-in for Umeng share's UMShareAPI: sharing is not rebuilt, so it does nothing.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * Share and login results (no-op).
 */
public final class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
