package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpgradeTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.getInstance().putInt("yszc_ver", 1);
        PreferenceHelper.getInstance().putInt("exit_flag", 1);
        StringUtils.setDayCatid(2846);
    }

    /** Starts HomeActivity with the upgrade prefs (the app's version code is 1); the upgrade dialog or null. */
    private AlertDialog home(int ver, int constraint, String msg) {
        PreferenceHelper p = PreferenceHelper.getInstance();
        p.putInt("APP_download_ver", ver);
        p.putInt("APP_download_ver_constraint", constraint);
        p.putString("APP_download_msg", msg);
        p.putString("APP_download_url", HappySongsApi.BASE_URL + "media/101.mp4");
        Robolectric.buildActivity(HomeActivity.class).setup();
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
    public void optionalDialogListsNotesAndCloses() {
        AlertDialog d = home(2, 0, "2.1@快一点@更稳");
        assertNull(d.findViewById(R.id.progress_bar));
        assertEquals("最新版本：2.1", text(d, R.id.tv_app_ver));
        assertEquals("1、快一点\n2、更稳\n", text(d, R.id.tv_upgrade_msg));
        d.findViewById(R.id.tv_btn_ok).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void forcedDialogDownloadsWithProgressAndInstalls() throws Exception {
        AlertDialog d = home(3, 2, "修复问题");
        assertEquals("最新版本", text(d, R.id.tv_app_ver));
        assertEquals("1、修复问题", text(d, R.id.tv_upgrade_msg));
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.tv_btn_upgrade).performClick();
        Intent[] install = {null};
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        ProgressBar bar = (ProgressBar) d.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(app.getContentResolver().openInputStream(install[0].getData()).available() > 300 * 1024);
    }

    @Test
    public void noDialogWhenCurrentOrNotAboveConstraintAndDefaultNotes() {
        assertNull(home(1, 0, "1.0@x"));
        assertNull(home(2, 2, "2.0@x"));
        assertEquals("1、修复已知bug等", text(home(2, 0, ""), R.id.tv_upgrade_msg));
    }
}
