/*
 * Meant for a background thread: waits one second, then posts a CustomTabsOpenRunnable to the
 * activity's UI thread. An interrupt or any other failure silently drops the open.
 */
package de.torrera;

class DelayedCustomTabsRunnable implements Runnable {

    final HtmlActivity activity;
    final String url;

    DelayedCustomTabsRunnable(HtmlActivity act, String url) {
        this.activity = act;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            activity.runOnUiThread(new CustomTabsOpenRunnable(this));
        } catch (Throwable e) {
            // ignore
        }
    }
}
