// Stand-in for the guiying common module's upgrade callbacks.
package com.guiying.module.common.upgradeApp.callback;

/**
 * Callbacks of UpgradeHelper.
 */
public final class UpgradeCallback {

    private UpgradeCallback() {
    }

    /** Download progress, 0-100, on the main thread. */
    public interface ProgressListener {
        void onProgress(long progress);
    }
}
