/*
 * Tracks the app's live Activities in one process-wide stack of weak references, with the newest
 * on top. Callers push an Activity with addActivity and drop it with a removeActivity overload;
 * other callers read the top with currentActivity or close screens with the finish methods.
 * Entries whose Activity has been collected are pruned by checkWeakReference, which removeActivity
 * and currentActivity call before they read. exitApp finishes every tracked screen and then ends
 * the process.
 */
package tech.belnevex.core;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import tech.belnevex.core.utils.MADPLogger;

public class AppManagerDelegate {

    /**
     * Volatile so a thread that sees a non-null instance in getInstance's unlocked first check
     * also sees the fully built object.
     */
    private static volatile AppManagerDelegate sInstance = null;
    /**
     * Entries are weak so a tracked Activity can still be garbage collected; cleared entries are
     * pruned lazily by checkWeakReference. The stack stays null until the first addActivity or
     * finishActivity(activity).
     */
    private Stack<WeakReference<Activity>> mActivityStack;

    private AppManagerDelegate() {
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from both constructing one.
     */
    public static AppManagerDelegate getInstance() {
        if (sInstance == null) {
            synchronized (AppManagerDelegate.class) {
                if (sInstance == null) {
                    sInstance = new AppManagerDelegate();
                }
            }
        }
        return sInstance;
    }

    /**
     * 添加 Activity 到堆栈
     */
    public void addActivity(Activity activity) {
        if (mActivityStack == null) {
            mActivityStack = new Stack<>();
        }
        MADPLogger.d("AppManagerDelegate::addActivity : activity:" + activity);
        // Duplicates are allowed, so the same Activity added twice takes two entries.
        mActivityStack.add(new WeakReference<>(activity));
    }

    /**
     * Walks the whole stack and removes every entry whose referent has been cleared, keeping
     * order; it does nothing while the stack is still null.
     */
    public void checkWeakReference() {
        if (mActivityStack != null) {
            Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> next = iterator.next();
                Activity activity = next.get();
                if (activity == null) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 删除类名activity
     */
    public synchronized void removeActivity(Class<?> activityClass) {
        //校验弱引用是否释放
        checkWeakReference();
        // A null stack, an empty stack and a null class all end here without changes.
        if (mActivityStack == null || mActivityStack.isEmpty() || activityClass == null) {
            MADPLogger.d("AppManagerDelegate::removeActivity(class) : activity:null [mActivityStack is null or size is empty]");
            return;
        }
        //使用迭代器安全删除，从栈顶开始向下查找
        ListIterator<WeakReference<Activity>> iterator = mActivityStack.listIterator();
        // Moves the iterator past the last element so the next loop can walk back from the top of
        // the stack.
        while (iterator.hasNext()) {
            iterator.next();
        }
        while (iterator.hasPrevious()) {
            Activity activity;
            try {
                WeakReference<Activity> next = iterator.previous();
                activity = next.get();
                MADPLogger.d("AppManagerDelegate::removeActivity(class) : mActivityStack.activity:" + activity);
                // Matches the exact runtime class, so a subclass does not match; only the top-most
                // match is removed. With [A1, B, A2] and class A, A2 goes and [A1, B] remains.
                if (activity != null && activity.getClass().equals(activityClass)) {
                    iterator.remove();
                    MADPLogger.d("AppManagerDelegate::removeActivity(class) : Class:" + activityClass);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除Activity
     */
    public void removeActivity(Activity activity) {
        //校验弱引用是否释放
        checkWeakReference();
        if (mActivityStack == null || mActivityStack.isEmpty() || activity == null) {
            MADPLogger.d("AppManagerDelegate::removeActivity : activity:null [mActivityStack is null or size is empty]");
            return;
        }
        //使用迭代器安全删除
        for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext(); ) {
            WeakReference<Activity> next = iterator.next();
            Activity tracked = next.get();
            if (tracked != null && activity.equals(tracked)) {
                iterator.remove();
                MADPLogger.d("AppManagerDelegate::removeActivity : activity:" + activity);
                break;
            }
        }
    }

    /**
     * 获取最顶层activity，也就是当前界面
     */
    public Activity currentActivity() {
        //校验弱引用是否释放
        checkWeakReference();
        Activity activity = null;
        if (mActivityStack == null || mActivityStack.isEmpty()) {
            MADPLogger.d("AppManagerDelegate::currentActivity : activity:null [mActivityStack is null or size is empty]");
            return null;
        }
        // Returns the most recently added Activity that was still alive when the stack was pruned.
        activity = mActivityStack.lastElement().get();
        MADPLogger.d("AppManagerDelegate::currentActivity : activity:" + activity);
        return activity;
    }

    /**
     * 结束除指定Activity以外的所有Activity
     */
    public void finishOtherActivity(Activity activity) {
        // If the stack has not been created yet, nothing is tracked and nothing is finished.
        if (mActivityStack == null || activity == null) {
            return;
        }
        Activity act;
        for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext(); ) {
            WeakReference<Activity> next = iterator.next();
            act = next.get();
            if (act == null) {
                iterator.remove();
                continue;
            }
            // Compares by reference, so only the given instance stays; if it is not tracked at
            // all, every tracked Activity is finished.
            if (act != activity) {
                iterator.remove();
                MADPLogger.d("AppManagerDelegate::finishOtherActivity 指定activity: activity:" + activity);
                act.finish();
            }
        }
    }

    /**
     * 结束当前Activity（堆栈中最后一个压入的）
     */
    public void finishActivity() {
        // Does nothing when the stack is empty or not yet created.
        Activity activity = currentActivity();
        if (null != activity) {
            finishActivity(activity);
        }
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        //使用迭代器安全删除
        Activity tracked = null;
        // Before the first addActivity the stack is made here, empty, as addActivity makes it. All
        // entries for this Activity are removed, not just the first one.
        if (mActivityStack == null) {
            mActivityStack = new Stack<>();
        }
        for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext(); ) {
            WeakReference<Activity> next = iterator.next();
            tracked = next.get();
            if (tracked == null) {
                iterator.remove();
                continue;
            }
            // Compares by reference and does not break, so duplicate entries for the same instance
            // all go.
            if (tracked == activity) {
                iterator.remove();
            }
        }
        MADPLogger.d("AppManagerDelegate::finishActivity 指定activity: activity:" + activity);
        // Called even when the Activity was never tracked.
        activity.finish();
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        Activity activity;
        if (mActivityStack != null) {
            try {
                // Loops over a shallow copy, so changes made to mActivityStack while the loop runs
                // do not break the iteration.
                Stack<WeakReference<Activity>> clone = (Stack<WeakReference<Activity>>) mActivityStack.clone();
                for (WeakReference<Activity> activityWeakReference : clone) {
                    activity = activityWeakReference.get();
                    if (activity != null) {
                        MADPLogger.d("AppManagerDelegate::finishAllActivity:finish activity:" + activity);
                        activity.finish();
                    }
                }
                clone.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch, so the stack is emptied even if finishing one Activity threw.
            mActivityStack.clear();
        }
    }

    /**
     * 退出应用程序
     */
    public void exitApp() {
        try {
            // Every tracked screen is finished first, so the process does not end while they are
            // still open.
            finishAllActivity();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            MADPLogger.d("AppManagerDelegate::exitApp:Exit exception", e);
        }
    }
}
