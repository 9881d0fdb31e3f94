/*
 * Keeps a stack of live activities so that any of them can be looked up or finished, or the whole
 * app closed. Activities enter through pushActivity, which BaseActivity calls in onCreate, and
 * leave through removeActivity, which also finishes them. The stack is static and is created on
 * the first push.
 */
package com.mirira.happysongs.ui.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

    private static Stack<Activity> activityStack;

    private AppManager() {

    }

    /**
     * 单例管理类
     */
    private static class SingletonHolder {
        private final static AppManager instance = new AppManager();
    }

    /**
     * 实现单例
     */
    public static AppManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    /**
     * 获取当前Activity（堆栈中最后一个压入的）
     */
    public Activity getTopActivity() {
        // Requires at least one earlier push: before that the stack is null, and an empty stack
        // makes lastElement throw.
        return activityStack.lastElement();
    }

    /**
     * 结束当前Activity（堆栈中最后一个压入的）
     */
    public void finishTopActivity() {
        Activity activity = activityStack.lastElement();
        removeActivity(activity);
    }

    /**
     * 移除并结束指定的Activity
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivity(Class<?> cls) {
        // Only the first activity of that class is finished; the break also stops the loop right
        // after removeActivity changes the stack, which the iterator would otherwise reject.
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                removeActivity(activity);
                break;
            }
        }
    }

    /**
     * 结束其他Activity（堆栈中最底部的除外）
     */
    public void finishOtherActivities() {
        int size = activityStack.size();
        if (size > 1) {
            // Starts at index 1 to spare the bottom activity; activities are only finished here
            // and stay in the stack until something calls removeActivity.
            for (int i = 1; i < size; i++) {
                if (activityStack.get(i) != null) {
                    activityStack.get(i).finish();
                }
            }
        }
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivities() {
        int size = activityStack.size();
        for (int i = 0; i < size; i++) {
            if (activityStack.get(i) != null) {
                activityStack.get(i).finish();
            }
        }
        // Finishing here does not touch the stack, so the stack is emptied in one step afterwards.
        activityStack.clear();
    }

    /**
     * 结束所有Activity并退出应用程序
     */
    public void exitApp(Context context) {
        try {
            finishAllActivities();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        } catch (Exception e) {

        }
    }

}
