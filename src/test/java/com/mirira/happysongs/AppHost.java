package com.mirira.happysongs;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.guiying.module.common.http.HttpClient;
import com.mirira.happysongs.server.HappySongsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part for the tests: one server stand-in for the test JVM with the app pointed at it,
 * the app's static singletons dropped between tests (Robolectric makes a new application for each),
 * media info for the raw sounds, waiting on the paused main looper, and each test's requests let end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class AppHost {
    protected static final HappySongsServer server;

    static {
        try {
            server = HappySongsServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("happysongs.api", "http://127.0.0.1:" + server.port() + "/api/");
    }

    private static final String[] SINGLETONS = {
            "database.UserDataDao", "database.OrderDataDbHelper", "database.MainDataDbHelper",
            "database.SongCacheDao", "database.DownloadDbHelper", "database.DownloadTaskDbHelper",
            "manager.DownloadStatusManager", "MyApplication", "util.SoundManager",
            "ui.video.PlayVideoActivity", "ui.HomeActivity", "ui.base.AppManager"};

    @Before
    public void resetApp() throws Exception {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("com.mirira.happysongs." + name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == Boolean.class ? Boolean.FALSE : t == boolean.class ? (Object) false : t.isPrimitive() ? f.get(null) : null);
            }
        }
        // FileProvider keeps each authority's folders, and Robolectric gives each test new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        registerMedia("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.launch_music);
        registerMedia("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.bg_music);
    }

    /** Lets the test's requests end, so that no reply lands in the next test. */
    @After
    public void settleRequests() throws Exception {
        Field pool = HttpClient.class.getDeclaredField("EXECUTOR");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(null);
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    /** Lets MediaPlayer prepare the given source under Robolectric (a 100 s clip). */
    protected static void registerMedia(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(100000, 0));
    }

    /** Runs the main looper until the condition holds (HTTP replies and downloads land from other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
