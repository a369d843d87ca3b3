/*
 * Shows CRToast objects one at a time through a static FIFO queue shared by the whole process.
 * show enqueues a toast and displays it at once only when the queue was empty. dismiss removes the
 * head and displays the next waiting toast.
 */
package de.torrera.gui.toast;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CRToastManager {
    private static final Queue<CRToast> toastQueue = new ConcurrentLinkedQueue<CRToast>();

    private static void displayHead() {
        toastQueue.peek().display();
    }

    public static synchronized void dismiss() {
        CRToast head = toastQueue.peek();
        if (head != null) {
            toastQueue.poll().dismiss();
            if (hasNext()) {
                showNext();
            }
        }
    }

    public static boolean hasNext() {
        return toastQueue.iterator().hasNext();
    }

    public static synchronized void show(CRToast toast) {
        toastQueue.offer(toast);
        // A size of 1 means no other toast is on screen; otherwise the new toast waits for
        // dismiss.
        if (toastQueue.size() == 1) {
            displayHead();
        }
    }

    public static void showNext() {
        if (toastQueue.size() > 0) displayHead();
    }
}
