/*
 * Keeps, per event name, a list of weakly held receivers and fans each posted event out to them as
 * callbacks queued on the main looper. The single instance is created lazily through a replaceable
 * factory. On construction it registers itself as a not-exported broadcast receiver for ACTION_EV,
 * so intents from postMultiProcess come back through onReceive and are re-posted locally. The map
 * lock is held only to find or create a list; each list's own lock then covers iteration, pruning
 * and adding.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * an event queue sending messages to active listeners while
 * holding the receivers only by weak references
 */
public class EvQueue extends BroadcastReceiver {



	public final static String TAG = "EvQueue"; 
	/**
	 * When true, each post also shows a short toast with the event name on the main thread.
	 */
	public static boolean DBG;
	private static EvQueue instance;
	/**
	 * Used by get() only when no instance exists; setFactory swaps it and clears the instance, so
	 * the next get() builds a new one.
	 */
	private static EvQueueFactory factory = new EvQueueFactory();

    public static final String ACTION_EV = "com.obnomex.events.EVENT_RECEIVER";

    public static final String EVENT_DATA_KEY = "broadcast_event_data_key";
    public static final String EVENT_NAME_KEY = "broadcast_event_name_key";

	/*
	 * maps eventName to receiver list
	 */
	private HashMap<String,LinkedList<WeakReference<EvReceiver>>> receivers = 
			new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();


	public EvQueue() {
        // Registration uses the application context at construction time, so App.get() must
        // already return a context when the first event call happens.
        ContextCompat.registerReceiver(getAppContext(), this, new IntentFilter(ACTION_EV),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    private Context getAppContext() {
        return App.get();
    }
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	protected static synchronized EvQueue get() {
		if (instance==null) {
		    instance= factory.createEvQueueInstance();
		}
		return instance;
	}
	
	public static void setFactory(EvQueueFactory factory) {
	    EvQueue.factory = factory;
	    instance = null;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventNameReceived = intent.getExtras().getString(EVENT_NAME_KEY);
        String dataReceived = intent.getExtras().getString(EVENT_DATA_KEY);
        // Intents without a name extra are ignored; a missing data extra is posted as null.
        if (eventNameReceived != null)
            post(eventNameReceived, dataReceived);
    }

	protected void post(final String eventName, final Object data) {

        // Before the application context exists, events are dropped rather than queued.
        if (getAppContext() == null) {
            return;
        }

		LinkedList<WeakReference<EvReceiver>> ql = null ;
		// Only the lookup happens under the map lock, so posts for different events do not block
		// each other on the list locks.
		synchronized (receivers) {
			ql = receivers.get(eventName);
		}
		
		if (ql==null) {
			return;
		}

		synchronized (ql) {
			if (ql.isEmpty()) {
				return;
			}
			
			// Every callback goes through a main-looper handler, so uiEvent runs on the UI thread
			// after this method returns, in registration order.
			final Handler handler = new Handler(Looper.getMainLooper());

			if (DBG) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						String message = "EvQueue event: " + eventName + " data: " + ((data == null) ? "null" : data.toString());

						Toast.makeText(App.get(), eventName, Toast.LENGTH_SHORT).show();
					}
				});

			}


			Iterator<WeakReference<EvReceiver>> it = ql.iterator();
			while (it.hasNext()) {
				final WeakReference<EvReceiver> ref = it.next();
				final EvReceiver r = ref.get();
				// Collected receivers, and references cleared by an earlier false return, are
				// removed here while the list lock is held.
				if (r==null) {
					it.remove();
				} else {
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Returning false unsubscribes only this registration: its reference
							// is cleared, and the next post for this event prunes it, while other
							// events keep their own references.
							boolean keepRef = r.uiEvent(eventName, data);
							if (!keepRef) {
								ref.clear();
							}
						}
					});
					
				}
			}
		}

	}


    protected void postMultiProcess(final Intent intent) {
            if (getAppContext() != null) {
                // Setting the package limits delivery to this app's receivers, which matches the
                // not-exported registration in the constructor.
                intent.setPackage(getAppContext().getPackageName());
                getAppContext().sendBroadcast(intent);
            }
	}

	protected void register(String eventName,EvReceiver receiver) {
		// Null names or receivers are ignored silently.
		if (receiver==null || eventName==null) 
			return;
		LinkedList<WeakReference<EvReceiver>> ql = null;
		synchronized (receivers) {
			ql = receivers.get(eventName);
			if (ql==null) {
				ql = new LinkedList<WeakReference<EvReceiver>>();
				receivers.put(eventName, ql);
			}
		}
		
		synchronized (ql) {
			// Duplicates are found by identity, so the same object is kept once, but an equal yet
			// distinct receiver is added again.
			for (WeakReference<EvReceiver> r : ql) {
				if (r.get()==receiver) {
					return;
				}
			}
			ql.add(new WeakReference<EvReceiver>(receiver));
		}
		
	}
    

}
