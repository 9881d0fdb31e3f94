/*
 * Drives DownloadTaskManager's worker thread against the host's media server to check how inserts
 * order the queue and how pauses, cancels and finishes move it on. It also runs a DownloadWorker
 * alone to check byte-range resume, and checks CountSectionAdapter's positions and notifications.
 * A dynamic proxy records every listener callback into events, and finals() drops start and
 * progress calls so the asserts compare only the settling ones. The queue tests pin the worker at
 * chosen points by holding the manager's or the worker's monitor and reading lock owners from the
 * thread MX bean, and run the main looper only when callbacks may land.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.mirira.happysongs.adapter.CountSectionAdapter;
import com.mirira.happysongs.adapter.viewholders.CountHeaderViewHolder;
import com.mirira.happysongs.libs.download.DownloadTask;
import com.mirira.happysongs.libs.download.listener.DownloadListener;
import com.mirira.happysongs.libs.download.manager.DownloadTaskManager;
import com.mirira.happysongs.libs.download.worker.DownloadWorker;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The download queue and the sectioned list; the worker's resume. */
public class DownloadQueueTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy below and read by finals(); download() clears it before each run.
     */
    private final List<String> events = new ArrayList<>();

    /** Records "callback id" (and the byte count of progress) on the main thread. */
    private final DownloadListener recorder = (DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DownloadListener.class}, (p, m, a) -> {
                // The task is the first argument of every callback, and for progress the third
                // argument is the byte count.
                events.add(m.getName() + " " + ((DownloadTask) a[0]).getId() + (m.getName().equals("onTaskProgress") ? " " + a[2] : ""));
                // Methods returning int get 0 because a null could not be unboxed to the
                // primitive; every other method gets null.
                return m.getReturnType() == int.class ? 0 : null;
            });

    private static DownloadTask task(String id, int conid, String date) {
        DownloadTask t = new DownloadTask();
        t.setId(id);
        t.setDate(date);
        // The server's media path keyed by conid; the last resume test shows that 999 yields a
        // failure.
        t.setUrl("http://127.0.0.1:" + server.port() + "/media/" + conid + ".mp4");
        return t;
    }

    private List<String> finals() {
        List<String> out = new ArrayList<>();
        // Keeps every callback except progress and start, so the waiting, paused, cancelled,
        // completed and failed calls are compared in order.
        for (String e : events) if (!e.matches("onTask(Progress|Started) .*")) out.add(e);
        return out;
    }

    @Test
    public void queueOrdersByDateAndIdAndDropsPausedAndCancelled() throws Exception {
        DownloadTaskManager m = new DownloadTaskManager(app, true, recorder);
        // Lets the worker park in its wait on an empty queue before any task goes in.
        waitFor(() -> m.workerThread.getState() == Thread.State.WAITING);
        // Holding the manager's monitor keeps the worker out while the whole queue is built.
        synchronized (m) {
            m.enqueueTask(task("3", 103, "2024-05-02 10:00:00"));
            // The woken worker waits for the queue, so the next insert starts its new head itself.
            spin(() -> lockOwner(m.workerThread) == Thread.currentThread().getId());
            // Its date is earlier than task 3's, so task 1 becomes the head and, by the assert, is
            // already running (state 2) while the others wait (state 1).
            m.insertTaskByDate(task("1", 101, "2024-05-01 10:00:00"));
            // Same date as task 3, so it lands after 3.
            m.insertTaskByDate(task("4", 104, "2024-05-02 10:00:00"));
            // Placed by id, task 2 lands between ids 1 and 3 even though its date is the latest.
            m.insertTaskById(task("2", 102, "2024-05-03"));
            assertEquals("[1:2, 2:1, 3:1, 4:1]", queue(m));
            // Pausing and cancelling waiting tasks takes them out of the queue, leaving the
            // running 1 and the waiting 2.
            m.pauseTask("3");
            m.cancelTask("4");
            assertEquals(2, m.getTasks().size());
        }
        // Leaving the block lets the worker run, and it empties the queue as 1 and then 2
        // complete.
        waitFor(() -> m.getTasks().isEmpty());
        assertEquals(Arrays.asList("onTaskWaiting 3", "onTaskWaiting 1", "onTaskWaiting 4", "onTaskWaiting 2",
                "onTaskPaused 3", "onTaskCancelled 4", "onTaskCompleted 1", "onTaskCompleted 2"), finals());
    }

    /**
     * Lists each task as id:state in queue order.
     */
    private static String queue(DownloadTaskManager m) {
        List<String> ids = new ArrayList<>();
        for (DownloadTask t : m.getTasks()) ids.add(t.getId() + ":" + t.getState());
        return ids.toString();
    }

    /** Waits without running the main looper, so no download's callback lands meanwhile. */
    private static void spin(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }

    @Test
    public void downloadingHeadKeepsItsPlaceAndAFinishWhileTheWorkerIsAwayStartsTheNext() throws Exception {
        // Waits with spin, not waitFor, so none of task 5's callbacks run yet.
        final DownloadTaskManager m = new DownloadTaskManager(app, true, recorder);
        final Thread worker = m.workerThread;
        spin(() -> worker.getState() == Thread.State.WAITING);
        m.enqueueTask(task("5", 101, "2024-05-02 10:00:00"));
        // Holds until 5 is running and the worker is back in its wait.
        spin(() -> m.getTasks().get(0).getState() == 2 && worker.getState() == Thread.State.WAITING);
        // Neither the earlier-dated 6 nor the id-placed 4 displaces the running head, and 4 ends
        // up ahead of 6.
        m.insertTaskByDate(task("6", 102, "2024-05-01 10:00:00"));
        m.insertTaskById(task("4", 103, "2024-05-03"));
        assertEquals("[5:2, 4:1, 6:1]", queue(m));

        // The worker is woken while another thread holds the queue, then kept from its wait while 5's finish lands.
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // Keeps the manager's monitor until release opens, so the woken worker stalls on it.
        Thread holder = new Thread(() -> {
            synchronized (m) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        holder.start();
        held.await();
        // Wakes the worker from its wait on m.worker; it then blocks on the manager's monitor,
        // which holder owns.
        synchronized (m.worker) {
            m.worker.notify();
        }
        spin(() -> lockOwner(worker) == holder.getId());
        // Taking m.worker before freeing holder means the worker, once past the manager's monitor,
        // blocks on m.worker, which this thread owns.
        synchronized (m.worker) {
            release.countDown();
            spin(() -> lockOwner(worker) == Thread.currentThread().getId());
            // Runs the looper so 5's completion is handled while the worker is kept off its wait;
            // by the final list, that completion itself starts 4.
            waitFor(() -> events.contains("onTaskCompleted 5"));
        }
        waitFor(() -> m.getTasks().isEmpty());
        assertEquals(Arrays.asList("onTaskWaiting 5", "onTaskWaiting 6", "onTaskWaiting 4",
                "onTaskCompleted 5", "onTaskCompleted 4", "onTaskCompleted 6"), finals());
    }

    /**
     * Id of the thread that owns the lock t is blocked on, or -1 when there is none.
     */
    private static long lockOwner(Thread t) {
        return ManagementFactory.getThreadMXBean().getThreadInfo(t.getId()).getLockOwnerId();
    }

    /**
     * Runs a single DownloadWorker outside any manager, as task w with no date, until a settling
     * callback arrives.
     */
    private DownloadTask download(File file, boolean resume, int conid) throws Exception {
        events.clear();
        DownloadTask t = task("w", conid, null);
        t.setFilePath(file.getPath());
        new DownloadWorker(t, recorder, resume).start(app);
        waitFor(() -> !finals().isEmpty());
        return t;
    }

    @Test
    public void workerResumesPartialFileWithRange() throws Exception {
        File f = new File(app.getFilesDir(), "w.mp4");
        download(f, false, 104);
        byte[] whole = Files.readAllBytes(f.toPath());
        // A fresh download gives the server's size for conid 104: 300 KiB plus 104 bytes.
        assertEquals(300 * 1024 + 104, whole.length);
        for (boolean resume : new boolean[]{true, false}) {
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                // Cutting the file to 100000 bytes leaves the same partial file for both passes.
                r.setLength(100000);
            }
            download(f, resume, 104);
            // The second event's byte count shows where the run started: 100000 when resuming from
            // the kept bytes, 0 when starting over; both end equal to whole.
            assertEquals("onTaskProgress w " + (resume ? 100000 : 0), events.get(1));
            assertEquals("[onTaskCompleted w]", finals().toString());
            assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
        }
        // Resuming a file that is already complete reports completion with no progress event and
        // sets the file size.
        assertEquals(whole.length, download(f, true, 104).getFileSize());
        assertEquals("[onTaskCompleted w]", events.toString());
        // A source missing on the server gives only a failure callback.
        download(new File(app.getFilesDir(), "x.mp4"), true, 999);
        assertEquals("[onTaskFailed w]", events.toString());
    }

    private static DownloadInfo info(String hash) {
        AudioInfo a = new AudioInfo();
        a.setHash(hash);
        DownloadInfo d = new DownloadInfo();
        d.setDHash(hash);
        d.setAudioInfo(a);
        return d;
    }

    @Test
    public void sectionsPlaceHeadersItemsFootersAndFindHashes() {
        List<DownloadInfo> first = new ArrayList<>(Arrays.asList(info("a"), info("b"), info("c")));
        List<DownloadInfo> second = new ArrayList<>(Arrays.asList(info("d"), info("e")));
        CountSectionAdapter adapter = new CountSectionAdapter(app, first, second);
        final List<Integer> changed = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int position, int count) {
                changed.add(position);
            }
        });
        // Type -1 is a header, -3 an item and -2 a footer; in the default mode only the first
        // section shows.
        assertEquals("-1 -3 -3 -3 -2", types(adapter));
        // b is at 2, after the header and a; x is in neither list, so it notifies nothing.
        adapter.updateItem("b");
        adapter.updateItem("x");
        adapter.mode = 1;
        // Mode 1 appends the second section, whose header sits at 5.
        assertEquals("-1 -3 -3 -3 -2 -1 -3 -3 -2", types(adapter));
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(new FrameLayout(app), -1);
        adapter.onBindViewHolder(header, 5);
        assertEquals("Section 2", ((CountHeaderViewHolder) header).titleText.getText().toString());
        // e is at 7 (header 5, d 6) and a is at 1.
        adapter.updateItem("e");
        adapter.updateItem("a");
        // By the expected list, a held in both lists then notifies nothing, and with first emptied
        // e sits at 4, so the empty section still keeps header 0 and footer 1.
        second.add(info("a"));
        adapter.updateItem("a");
        first.clear();
        adapter.updateItem("e");
        assertEquals(Arrays.asList(2, 7, 1, 4), changed);
    }

    private static String types(RecyclerView.Adapter<?> adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) s.append(i == 0 ? "" : " ").append(adapter.getItemViewType(i));
        return s.toString();
    }
}
