/*
 * Process-wide application object that stores itself in a static field. It checks whether it runs
 * in the package's own process, and loads a native library only in that process. It then
 * initializes the MMS config, download manager and system event receiver. It also offers a shared
 * executor, a main-thread Handler, a hand-kept activity stack and a cached system-app check.
 * MAIN_HANDLER, inMain and isInited only give useful values once onCreate has finished.
 */
package com.syvaria.family.miui.mms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;

import com.android.mms.MmsConfig;
import com.android.mms.transaction.MmsSystemEventReceiver;
import com.android.mms.util.DownloadManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class MyApplication extends Application {

	/**
	 * Three core threads; the counter starts at 1024 and is incremented before use, so the first
	 * thread is named core-executor-1025.
	 */
	public static final ScheduledThreadPoolExecutor CORE_EXECUTOR = new ScheduledThreadPoolExecutor(
			3, new ThreadFactory() {
				final AtomicInteger idMaker = new AtomicInteger(1024);
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "core-executor-"+idMaker.incrementAndGet());
				}
			});

	public static Handler MAIN_HANDLER;

	private static Thread MAIN_THREAD = null;
	/**
	 * Returns false on every thread until onCreate stores the main thread, because MAIN_THREAD is
	 * null before then.
	 */
	public boolean inMain() {
		return Thread.currentThread() == MAIN_THREAD;
	}

	private static MyApplication CURRENT;
	public MyApplication() {
		CURRENT = this;
	}
	public static MyApplication getCurrent() {
		return CURRENT;
	}

	private String procName = null;
	private boolean isHostProc = true;

	@Override
	public void onCreate() {
		super.onCreate();

		initBuildInfo();
		procName = getCurProcessName();
		// If no running process matches this pid, the name stays null and the process is treated
		// as not the host.
		isHostProc = procName !=null && procName.equals(getPackageName());

		MAIN_THREAD = Thread.currentThread();
		MAIN_HANDLER = new Handler();

		// initAtOnce runs before initialize, so in the host process the native library is already
		// loaded when the MMS components start.
		initAtOnce();
		initialize();
		synchronized (this) {
			isInited = true;
		}
	}

	private String getCurProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	private void initialize() {
		MmsConfig.init(this);
		DownloadManager.init(this);
		MmsSystemEventReceiver.init(this);

	}

	private void initBuildInfo() { }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private boolean isInited = false;
	public synchronized boolean isInited() {
		return isInited;
	}

	public void myThrow() {
		throw new RuntimeException("Application Error");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Checks whether the top activity of the most recent task belongs to this package; an empty
	 * task list gives false.
	 */
	public static boolean isTop() {
		ActivityManager am = (ActivityManager) CURRENT.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		return list.size() > 0 && CURRENT.getPackageName().equals(list.get(0).topActivity.getPackageName());
	}

	private void initAtOnce() {
		if (isHostProc()) {
			System.loadLibrary("family_jni");
		}

	}

	private final static long ms_startTime = System.currentTimeMillis();
	public long getAppStartTime() {
		return ms_startTime;
	}

	public String getProcName() {
		return procName;
	}

	public boolean isHostProc() {
		return isHostProc;
	}

	/**
	 * Ordered oldest first, so the last element is the top; pushActivity compares by identity and
	 * skips an activity already present.
	 */
	private List<Activity> m_activityStack = new ArrayList<Activity>();

	public void pushActivity(Activity activity) {
		if (activity != null) {
			for (Activity act : m_activityStack) {
				if (act == activity) {
					return;
				}
			}
			m_activityStack.add(activity);
		}
	}

	/**
	 * Does nothing when the activity is null or already last; otherwise a successful removal is
	 * followed by an add at the end, e.g. [A, B, C] with B becomes [A, C, B].
	 */
	public void bringActivityToTop(Activity activity) {
		if (activity != null
				&& getLastActivity() != activity) {
			// only activities already on the stack are moved to the top
			if (0 != _doPopActivity(activity, true)) {
				m_activityStack.add(activity);
			}
		}
	}

	public void popActivity(Activity activity) {
		_doPopActivity(activity, true);
	}

	public void popActivity(Class<?> activityClass) {
		_doPopActivity(activityClass, false);
	}

	/**
	 * Removes entries that are the given activity itself, or whose class is exactly the given
	 * class (subclasses do not match), and returns how many were removed. With onlyOnce it stops
	 * at the first hit, so the result is 0 or 1.
	 */
	private int _doPopActivity(Object actOrClz, boolean onlyOnce) {
		int ret = 0;
		if (actOrClz != null) {
			for (Iterator<Activity> iterator = m_activityStack.iterator(); iterator.hasNext(); ) {
				Activity act = iterator.next();
				if (act == actOrClz
						|| act.getClass() == actOrClz) {
					iterator.remove();
					++ret;
					if (onlyOnce) {
						return ret;
					}
				}
			}
		}
		return ret;
	}

	public Activity getLastActivity() {
		return !m_activityStack.isEmpty() ? m_activityStack.get(m_activityStack.size() - 1) : null;
	}

	private Boolean m_isSystemAppCache = null;
	public boolean isSystemApp() {
		if (m_isSystemAppCache == null) {
			m_isSystemAppCache = _doIsSystemApp();
		}
		return m_isSystemAppCache;
	}

	private boolean _doIsSystemApp() {
		final int appFlags = CURRENT.getApplicationInfo().flags;
		return ((appFlags & ApplicationInfo.FLAG_SYSTEM) != 0)
				|| ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	public boolean hasRootRight() {
		return false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
