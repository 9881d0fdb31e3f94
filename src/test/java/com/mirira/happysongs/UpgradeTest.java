/*
 * Checks the in-app upgrade prompt under Robolectric. `launch` puts the offered version in a
 * system property, starts the splash screen and waits until the splash has stored that version
 * under APP_download_ver, then starts HomeActivity from the intent the splash launched. `home`
 * skips the splash, writes the three upgrade prefs itself and starts HomeActivity directly. Both
 * return whatever `dialog` finds among the shown dialogs. `setUp` grants storage permissions and
 * writes preferences before each test, ahead of any activity start.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.LancherActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

public class UpgradeTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted on the application shadow before any activity is built, so permission checks
        // made during the launch find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.getInstance().putInt("yszc_ver", 1);
        PreferenceHelper.getInstance().putInt("exit_flag", 1);
        StringUtils.setDayCatid(2846);
    }

    /** The start with the server offering the catalog's app version `latest`: the splash stores it, then home opens. */
    private AlertDialog launch(int latest) throws Exception {
        System.setProperty("happysongs.app.latest", String.valueOf(latest));
        LancherActivity splash = Robolectric.buildActivity(LancherActivity.class).setup().get();
        try {
            waitFor(() -> PreferenceHelper.getInstance().getInt("APP_download_ver", 0) == latest);
        } finally {
            // Cleared in finally so that a failed wait cannot leak the offered version into later
            // tests.
            System.clearProperty("happysongs.app.latest");
        }
        // Advances the main looper clock by two seconds so that work the splash posted with a
        // delay has run before its next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return dialog();
    }

    /** Starts HomeActivity with the upgrade prefs (the app's version code is 1); the upgrade dialog or null. */
    private AlertDialog home(int ver, int constraint, String msg) {
        PreferenceHelper p = PreferenceHelper.getInstance();
        p.putInt("APP_download_ver", ver);
        p.putInt("APP_download_ver_constraint", constraint);
        p.putString("APP_download_msg", msg);
        Robolectric.buildActivity(HomeActivity.class).setup();
        return dialog();
    }

    /**
     * Picks out the upgrade dialog by the presence of tv_app_ver and returns null when none is
     * shown. With several matches, the last one in getShownDialogs order wins, and the cast
     * assumes it is an AlertDialog.
     */
    private static AlertDialog dialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.tv_app_ver) != null) found = (AlertDialog) d;
        }
        return found;
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void optionalDialogListsNotesAndCloses() throws Exception {
        AlertDialog d = launch(2);
        // The optional dialog has no progress bar view, while the forced one below does.
        assertNull(d.findViewById(R.id.progress_bar));
        assertEquals("最新版本：2.0", text(d, R.id.tv_app_ver));
        assertEquals("1、新增睡眠定时\n2、下载更快\n", text(d, R.id.tv_upgrade_msg));
        d.findViewById(R.id.tv_btn_ok).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void forcedDialogDownloadsWithProgressAndInstalls() throws Exception {
        AlertDialog d = launch(3);
        assertEquals("最新版本：3.0", text(d, R.id.tv_app_ver));
        // Offering version 3 yields a dialog that cannot be cancelled, unlike the version 2 case
        // above.
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.tv_btn_upgrade).performClick();
        // A one-element array lets the lambda hand the install intent it captures back to the
        // test.
        Intent[] install = {null};
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        ProgressBar bar = d.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opens the downloaded package through the content resolver and checks that its first zip
        // entry is classes.dex.
        try (ZipInputStream apk = new ZipInputStream(app.getContentResolver().openInputStream(install[0].getData()))) {
            assertEquals("classes.dex", apk.getNextEntry().getName());
        }
    }

    @Test
    public void noDialogWhenCurrentOrNotAboveConstraintAndDefaultNotes() throws Exception {
        // Version 1 equals the app's own version code, so there is no dialog. Version 2 with
        // constraint 2 is not above the constraint, so again none. An empty message falls back to
        // the default note, and a plain message gets the "1、" numbering prefix.
        assertNull(launch(1));
        assertNull(home(2, 2, "2.0@x"));
        assertEquals("1、修复已知bug等", text(home(2, 0, ""), R.id.tv_upgrade_msg));
        assertEquals("1、修复问题", text(home(3, 0, "修复问题"), R.id.tv_upgrade_msg));
    }
}
