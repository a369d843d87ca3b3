/*
 * Runs on the UI thread after DelayedCustomTabsRunnable's delay, and opens the stored URL in
 * Chrome Custom Tabs only if the network check returns true.
 */
package de.torrera;

class CustomTabsOpenRunnable implements Runnable {

    final DelayedCustomTabsRunnable delayedRunnable;

    CustomTabsOpenRunnable(DelayedCustomTabsRunnable delayedCustomTabsRunnable) {
        delayedRunnable = delayedCustomTabsRunnable;
    }

    @Override
    public void run() {
        if (SZApp.get().checkNetworkMonitor(delayedRunnable.activity.getSupportFragmentManager(), null, null, true, delayedRunnable.url)) {
            SZApp.openChromeCustomTabs(delayedRunnable.activity, delayedRunnable.url);
        }
    }
}
