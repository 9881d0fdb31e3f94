/*
 * Drives the app end to end for a manual look, printing what it sees rather than asserting. It
 * registers media info for the two raw sounds, builds the launcher and advances both the main
 * looper and wall-clock time through the splash. It then builds HomeActivity from the intent the
 * splash started and polls until both song grids have items or ten seconds pass. Finally it prints
 * the grids and any showing dialogs, and draws the decor view into a PNG; print and texts flatten
 * view trees into that printed text.
 */
package com.mirira.happysongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.LancherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: Robolectric plays the host for the app against the server at -Dhappysongs.api. It builds
 * LancherActivity, lets the 2 s splash pass, prints what HomeActivity and its open dialogs show and saves a screenshot. Its name keeps
 * it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HappySongsLauncher {
    @Test
    public void start() throws Exception {
        // Each raw sound is addressed by the resource URI the player is given, package name plus
        // resource id. The registered MediaInfo gives the shadow player a 100000 ms duration and
        // no preparation delay for both sources.
        String app = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        for (int sound : new int[]{R.raw.launch_music, R.raw.bg_music}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app + sound), new ShadowMediaPlayer.MediaInfo(100000, 0));
        }
        System.out.println("[launcher] server: " + System.getProperty("happysongs.api"));
        LancherActivity splash = Robolectric.buildActivity(LancherActivity.class).setup().get();
        for (int i = 0; i < 40; i++) { // the 2 s splash in real time too, so that its server call lands
            // Idling alone would move only the looper's virtual clock, so the sleep lets other
            // threads run in real time too; 40 rounds of 50 ms make 2000 ms on both clocks.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Robolectric records a started activity but does not launch it, so the splash's intent is
        // replayed into HomeActivity by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView shop = home.findViewById(R.id.shop_recycler);
        RecyclerView mine = home.findViewById(R.id.my_recycler);
        // The deadline uses wall-clock time because the server data arrives on other threads. The
        // loop stops as soon as both adapters hold at least one item; otherwise it gives up after
        // 10 s and prints whatever is there.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (shop.getAdapter().getItemCount() == 0 || mine.getAdapter().getItemCount() == 0)) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // One more virtual second runs UI work the loads posted, such as dialogs, before anything
        // is printed.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        print("my songs", mine);
        print("shop", shop);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("[launcher] dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        View decor = home.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must have been
        // laid out by this point.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path comes from the happysongs.shot property and defaults to target/home.png
        // relative to the working directory; FileOutputStream throws if the parent directory does
        // not exist.
        File file = new File(System.getProperty("happysongs.shot", "target/home.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launcher] screenshot: " + file.getAbsolutePath());
    }

    /**
     * Lists only the children currently attached to the grid, which can be fewer than the adapter
     * count in parentheses, e.g. "shop (4): A, B".
     */
    private static void print(String grid, RecyclerView view) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(texts(view.getChildAt(i)));
        }
        System.out.println("[launcher] " + grid + " (" + view.getAdapter().getItemCount() + "): " + titles);
    }

    /**
     * Walks the tree depth first. A TextView returns its own text, even when empty, and any other
     * leaf gives "". Empty results are skipped, so a group holding "Hi", "" and a nested "There"
     * yields "Hi There" with no double space.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() == 0 ? "" : " ").append(t);
            }
        }
        return s.toString();
    }
}
