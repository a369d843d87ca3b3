/*
 * Tracks whether any app component is active by counting start and stop broadcasts that components
 * send to one registered receiver. init must run first, because the constructor registers the
 * receiver through the application context that init stores. The first start after an idle period
 * fires App's activation event. When the count falls to zero or below, a thread waits
 * MIN_IDLE_TIME_MILLIS and fires deactivation only if no component has started in the meantime.
 * onReceive and that thread read and change appIdle and the count under the same instance lock.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.util.AppsUtil;

public class GlobalAppMonitor extends BroadcastReceiver {

    public static int MIN_IDLE_TIME_MILLIS = 10000;
    private static final String logTag = GlobalAppMonitor.class.getSimpleName();

    private static GlobalAppMonitor instance;
    private static Context appContext;

    private boolean appIdle = true;
    private int activeComponentCount = 0;

    protected GlobalAppMonitor() {
        appContext.registerReceiver(this, createIntentFilter());
    }

    /**
     * setPackage keeps the broadcast inside this package, and the action equals the receiver's
     * filter action.
     */
    private static Intent buildActionIntent(Context context) {
        Intent actionIntent = new Intent(actionName(context));
        actionIntent.setPackage(context.getPackageName());
        return actionIntent;
    }

    public static void componentStart(Context context) {
        Intent intent = buildActionIntent(context);
        intent.putExtra("componentStart", true);
        context.sendBroadcast(intent);
    }

    public static void componentStop(Context context) {
        Intent intent = buildActionIntent(context);
        intent.putExtra("componentStop", true);
        context.sendBroadcast(intent);
    }

    private static String actionName(Context context) {
        return context.getPackageName() + ".GlobalAppMonitor";
    }

    private IntentFilter createIntentFilter() {
        return new IntentFilter(actionName(appContext));
    }

    /**
     * Only the first call has any effect; later calls keep the first context and instance.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new GlobalAppMonitor();
        }
    }

    /**
     * Returns false before init, and whenever starts have not outnumbered stops.
     */
    public static boolean isAppActive() {
        if (instance == null) {
            return false;
        } else {
            return instance.activeComponentCount > 0;
        }
    }


    public static boolean isInAppProcess(Context context) {
        return AppsUtil.getRunningProcessInfo(context).processName.equals(context.getPackageName());
    }

    /**
     * The finally block also runs after both returns. So when a stop brings the count to zero or
     * below, an IdleDeactivationThread starts. For example, a start makes the count 1 and a stop
     * makes it 0, which starts the thread. If another start arrives during the wait, the count is
     * 1 again, the thread does nothing, and since appIdle is still false no second activation
     * fires.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        try{
            if (intent.getBooleanExtra("componentStart", false)) {
                activeComponentCount++;
                if (appIdle && activeComponentCount > 0) {
                    appIdle = false;
                    App.get().fireAppActivated();
                }
                return;
            } else if (intent.getBooleanExtra("componentStop", false)) {
                activeComponentCount--;
                return;
            }

        }catch (Throwable t){
            // ignored, the idle check below still runs
        }finally {
            Log.i(logTag, "activeCmpCount: " + activeComponentCount);
            if (activeComponentCount <= 0) {
                new IdleDeactivationThread().start();
            }
        }

    }

    private class IdleDeactivationThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(MIN_IDLE_TIME_MILLIS);
            } catch (Throwable th) { // Nop
            }
            try {
                synchronized (GlobalAppMonitor.this) {
                    if (activeComponentCount <= 0) {
                        appIdle = true;
                        App.get().fireAppDeactivated();
                    }
                }
            } catch (Throwable th) { // NOP
            }
        }
    }
}
