/*
 * Runs download tasks one at a time from an ordered queue, where startNextTask only ever starts
 * the head and only when it is in the WAIT state. Tasks join by appending, by date order or by id
 * order, and each gets its own DownloadWorker wired to the internal taskListener. A background
 * thread waits on the worker monitor and calls startNextTask when notified, while callers start
 * the head themselves whenever that thread is not idle. When a worker reports a pause, completion,
 * failure or cancellation, taskListener forwards the event, removes the task by id and moves on to
 * the new head. startDownload bypasses the queue.
 */
package com.mirira.happysongs.libs.download.manager;

import android.content.Context;
import android.util.Log;

import com.guiying.module.common.utils.DateUtils;
import com.mirira.happysongs.libs.download.DownloadTask;
import com.mirira.happysongs.libs.download.constant.DownloadTaskConstant;
import com.mirira.happysongs.libs.download.worker.DownloadWorker;
import com.mirira.happysongs.libs.download.listener.DownloadListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadTaskManager {

    private String tag = "==DownloadTaskManage==";
    private Context context;
    private DownloadListener listener;
    /**
     * Download queue in which index 0 is the running or next task, and tasks leave only through
     * the terminal callbacks in taskListener.
     */
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * True while the worker thread sits in wait(), and callers read it to choose between notify
     * and calling startNextTask on their own thread; volatile because it is written under worker's
     * lock but read under the manager's lock.
     */
    private volatile boolean idle = false;
    /**
     * Passed into every DownloadWorker this manager creates.
     */
    private boolean resumeSupported = false;

    /**
     * Serves both as the background thread's body and as the monitor it waits on, because inside
     * run "this" is this Runnable, so the notify calls on worker wake it.
     */
    public Runnable worker = new Runnable() {
        @Override
        public void run() {
            while(true) {
                synchronized(this) {
                    try {
                        idle = true;
                        // Any wake-up, even a spurious or interrupted one, just calls startNextTask,
                        // which does nothing unless the head is WAIT. While the thread is away from
                        // this wait, idle is false, so a notify can't be lost and callers start the
                        // next task themselves.
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    idle = false;
                }
                // Called after leaving worker's lock; the enqueue paths hold the manager lock and
                // then take worker's lock, so taking them in the opposite order here could
                // deadlock.
                startNextTask();
            }
        }
    };

    public Thread workerThread = new Thread(worker);


    /**
     * The worker thread starts by waiting, so starting it before the fields are set does not run
     * any task.
     */
    public DownloadTaskManager(Context context, boolean resumeSupported, DownloadListener listener){
        workerThread.start();// 启动线程
        this.context = context;
        this.listener = listener;
        this.resumeSupported = resumeSupported;
    }

    /**
     * Runs a task outside the queue: a new thread builds a DownloadWorker, starts it and only then
     * stores it on the task, so getWorker() does not return it until start returns. The task is
     * never added to tasks, so its terminal callbacks find nothing to remove but still attempt
     * startNextTask.
     */
    public  synchronized void startDownload(final DownloadTask task) throws Exception {
        new Thread(){
            @Override
            public void run() {
                DownloadWorker downloadWorker = new DownloadWorker(task, taskListener, resumeSupported);
                downloadWorker.start(context);
                task.setWorker(downloadWorker);
            }
        }.start();
    }


    public synchronized void enqueueTask(DownloadTask task) throws Exception {
        task.setWorker(new DownloadWorker(task, taskListener, resumeSupported));
        // The condition holds for any size, so every enqueued task is reset to WAIT and reported
        // as waiting before it is added.
        if (tasks.size() == 0 || tasks.size() > 0) {
            task.setState(DownloadTaskConstant.WAIT.getValue());
            if (taskListener != null) {
                taskListener.onTaskWaiting(task);
            }
        }
        tasks.add(task);
        // Only a WAIT head is started, e.g. with [A DOWNLOADING] an enqueued B just waits, and B
        // starts only when A's completion callback removes A and calls startNextTask.
        if (tasks.get(0).getState() == DownloadTaskConstant.WAIT.getValue()) {
            if (idle) {
                synchronized(worker) {
                    worker.notify();
                }
            } else {
                startNextTask();
            }
        }
    }

    /**
     * Keeps the queue in ascending date order. The scan stops at the first strictly later date, so
     * equal dates keep arrival order: with dates 1,2,2,3, a new 2 goes in at index 3. A head that
     * is downloading keeps its place.
     */
    public void insertTaskByDate(DownloadTask task) throws Exception{
        synchronized (this){
            task.setWorker(new DownloadWorker(task, taskListener, resumeSupported));
            // Starting the scan at 1 when the head is downloading keeps the new task from being
            // placed ahead of the running one.
            int i = tasks.size() > 0 && tasks.get(0).getState() == DownloadTaskConstant.DOWNLOADING.getValue() ? 1 : 0;
            while (true){
                if(i >= tasks.size())break;
                Date taskDate = DateUtils.parseDate(tasks.get(i).getDate());
                Date paramDate = DateUtils.parseDate(task.getDate());
                if(taskDate.compareTo(paramDate) <= 0) i++;
                else break;
            }
            if (tasks.size() == 0 || tasks.size() > 0) {
                task.setState(DownloadTaskConstant.WAIT.getValue());
                if (taskListener != null) {
                    taskListener.onTaskWaiting(task);
                }
            }
            // i can equal the size, in which case the task is appended; otherwise later tasks
            // shift one place right.
            tasks.add(i,task);
            if (tasks.get(0).getState() == DownloadTaskConstant.WAIT.getValue()) {
                if (idle) {
                    synchronized(worker) {
                        worker.notify();
                    }
                } else {
                    startNextTask();
                }
            }
        }

    }

    /**
     * Orders by String.compareTo on ids, which is character order, so "10" sorts before "9". Equal
     * ids go after the existing ones. A head that is downloading keeps its place.
     */
    public void insertTaskById(DownloadTask task) throws Exception{
        synchronized (this){
            task.setWorker(new DownloadWorker(task, taskListener, resumeSupported));
            // Same reason as in insertTaskByDate: a downloading head is never displaced.
            int i = tasks.size() > 0 && tasks.get(0).getState() == DownloadTaskConstant.DOWNLOADING.getValue() ? 1 : 0;
            while (true){
                if(i >= tasks.size()) break;
                if(tasks.get(i).getId().compareTo(task.getId()) <= 0) i++;
                else break;
            }
            task.setState(DownloadTaskConstant.WAIT.getValue());
            taskListener.onTaskWaiting(task);
            tasks.add(i,task);
            if (tasks.get(0).getState() == DownloadTaskConstant.WAIT.getValue()) {
                if (idle) {
                    synchronized(worker) {
                        worker.notify();
                    }
                } else {
                    startNextTask();
                }
            }
        }
    }

    /**
     * Marks the head DOWNLOADING before starting its worker, so a second call from the worker
     * thread or a callback finds no WAIT head and cannot start it twice. On an empty queue, or
     * when the head is in any other state, nothing happens.
     */
    protected synchronized void startNextTask() {
        if (tasks.size() > 0) {
            DownloadTask task = tasks.get(0);
            if (task.getState() == DownloadTaskConstant.WAIT.getValue()) {
                task.setState(DownloadTaskConstant.DOWNLOADING.getValue());
                task.getWorker().start(context);
            }
        }
    }

    /**
     * Pauses the head through its worker. A queued task instead gets onTaskPaused directly with
     * flag 0, which removes it from the queue, so pausing a waiting task drops it. Only the first
     * id match is handled, and an unknown id does nothing.
     */
    public void pauseTask(String taskId) {
        synchronized (this){
            Log.e("=======pauseTask===","====="+taskId);
            for(int i=0;i<tasks.size();i++){
                DownloadTask task = tasks.get(i);
                if(task.getId().equals(taskId)) {
                    if(i==0){
                        task.getWorker().pause();
                    }else{
                        if(taskListener!=null)
                            taskListener.onTaskPaused(task,0);
                    }
                    break;
                }
            }
        }

    }
    /**
     * Mirrors pauseTask: the head is cancelled through its worker, while a queued task gets
     * onTaskCancelled at once and is removed from the queue.
     */
    public void cancelTask(String taskId) {
        synchronized (this){
            Log.e("cancelTask","-----------cancelTask");
            for(int i=0;i<tasks.size();i++){
                DownloadTask task = tasks.get(i);
                if(task.getId().equals(taskId)) {
                    if(i==0){
                        task.getWorker().cancel();
                    }else{
                        if(taskListener!=null)
                            taskListener.onTaskCancelled(task);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Given to every DownloadWorker. It relays each event to the outer listener when one was
     * supplied. For the four terminal events it also removes the task from the queue and hands off
     * to the next head.
     */
    private DownloadListener taskListener = new DownloadListener() {
        @Override
        public int getTaskSegmentCount(DownloadTask downloadTask, int flag) {
            // With no outer listener the segment count is 0.
            int segmentCount = 0;
            if(listener!=null){
                segmentCount = listener.getTaskSegmentCount(downloadTask,flag);
            }
            return segmentCount;
        }

        @Override
        public void onTaskProgress(DownloadTask downloadTask, int flag, int progress) {
            if(listener!=null)
            listener.onTaskProgress(downloadTask, flag, progress);
        }

        @Override
        public void onTaskUpdated(DownloadTask task, int flag, int writes) {
            if(listener!=null)
            listener.onTaskUpdated(task, flag, writes);
        }

        @Override
        public void onTaskSegmentDone(DownloadTask downloadTask, int flag, int percent) {
            if(listener!=null)
            listener.onTaskSegmentDone(downloadTask,flag,percent);
        }

        @Override
        public void onTaskMessage(DownloadTask downloadTask, int flag, String message) {
            if(listener!=null)
            listener.onTaskMessage(downloadTask, flag, message);
        }

        @Override
        public void onTaskWaiting(DownloadTask task) {
            if(listener!=null)
            listener.onTaskWaiting(task);
        }

        @Override
        public void onTaskStarted(DownloadTask task, int flag) {
            if(listener!=null)
            listener.onTaskStarted(task, flag);
        }

        @Override
        public void onTaskPaused(DownloadTask task, int flag) {
            if(listener!=null)
            listener.onTaskPaused(task, flag);
            // Removes only the first task with a matching id; a task that is not queued, such as
            // one from startDownload, leaves the list unchanged.
            for(int i=0;i<tasks.size();i++){
                if(tasks.get(i).getId().equals(task.getId())){
                    tasks.remove(i);
                    break;
                }
            }
            // Wakes the idle worker thread to start the head, or starts it here when that thread
            // is busy; either way a head that is not WAIT stays untouched.
            if (idle) {
                synchronized(worker) {
                    worker.notify();
                }
            } else {
                startNextTask();
            }
        }

        @Override
        public void onTaskCompleted(DownloadTask downloadTask, int flag) {
            if(listener!=null)
            listener.onTaskCompleted(downloadTask, flag);
            // Same removal and hand-off as onTaskPaused, so a finished head makes the next WAIT
            // task start.
            for(int i=0;i<tasks.size();i++){
                if(tasks.get(i).getId().equals(downloadTask.getId())){
                    tasks.remove(i);
                    break;
                }
            }
            if (idle) {
                synchronized(worker) {
                    worker.notify();
                }
            } else {
                startNextTask();
            }
        }

        @Override
        public void onTaskFailed(DownloadTask task, String filePath) {
            if(listener!=null)
            listener.onTaskFailed(task, filePath);

            // Same removal and hand-off as onTaskPaused, so one failed download does not stall the
            // tasks behind it.
            for(int i=0;i<tasks.size();i++){
                if(tasks.get(i).getId().equals(task.getId())){
                    tasks.remove(i);
                    break;
                }
            }
            if (idle) {
                synchronized(worker) {
                    worker.notify();
                }
            } else {
                startNextTask();
            }

        }

        @Override
        public void onTaskCancelled(DownloadTask task) {
            if(listener!=null)
            listener.onTaskCancelled(task);
            // Same removal and hand-off as onTaskPaused; a cancel from cancelTask on a queued task
            // ends here too.
            for(int i=0;i<tasks.size();i++){
                if(tasks.get(i).getId().equals(task.getId())){
                    tasks.remove(i);
                    break;
                }
            }
            if (idle) {
                synchronized(worker) {
                    worker.notify();
                }
            } else {
                startNextTask();
            }

        }
    };

    /**
     * Returns the live queue, not a copy, so callers see the current head and any change they make
     * affects the manager outside its lock.
     */
    public List<DownloadTask> getTasks() {
        return tasks;
    }
}
