/*
 * Receives Firebase messages and turns them into a single notification that opens the app's main
 * activity, passing the message data along as intent extras. Silent pushes marked with
 * adjust_purpose are dropped before anything is shown. Every new token, whether fetched by
 * startService or delivered through onNewToken, is handed to PushManager for server registration
 * when it exists, and then to App. Subclasses supply the main activity class, the application name
 * and whether the app is currently active.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;
import com.obnomex.util.FLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class  PushService  extends BasePushService {

	
	/**
	 * Every notification is posted under this one id, so a new push replaces the one already
	 * shown.
	 */
	public static int NOTIFICATION_ID = 124;
	
	protected NotificationChannel mChannel;
	protected NotificationManager mNotificationManager;
	
	
	/**
	 * Removes only the notification with the shared id, which is the only one this class posts.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager manager=(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID);
		}
    }
	
	/**
	 * Parses the value stored under "acction" as JSON. Any exception, including a missing key,
	 * results in null.
	 */
	public static JSONObject getActionJSONObject(Map<String, String> data ){
		try{
			String actionJSON = data.get("acction");
			JSONObject action = new JSONObject(actionJSON);
			return action;
		}catch(Throwable t){
			return null;
		}
	}
	
	
	public static boolean isServiceActive() {
		return true;
	}

	/** fetches the current Firebase token and registers it for pushes */
	public static void startService() {
		// The token is fetched asynchronously. If the task fails, nothing is registered and App is
		// not notified.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
	        @Override
	        public void onComplete(@NonNull Task<InstanceIdResult> task) {
	            if (!task.isSuccessful()) {
	                return;
	            }

	            // Get new Instance ID token
	            String token = task.getResult().getToken();
	            
	            // PushManager may not be initialized yet; in that case only App receives the
	            // token.
	            if (PushManager.get() != null) {
	    			PushManager.get().registerForPushes(token);
	    		}
	            
	            App.get().onPushTokenReceived(token);
	            
	            
	        }
	    });
	}

	public static void stopService() {
	}
	
	@Override
	public PendingIntent createPendingIntent(Intent intent, int code) {
		// Every call uses request code -1 with FLAG_UPDATE_CURRENT, so the one pending intent is
		// reused and its extras are replaced with the latest push's.
		return PendingIntent.getActivity(App.get(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * This depends on mNotificationManager, which is set in onCreate, so it must not be called
	 * before the service is created.
	 */
	public String getDefaultAppNotificationChannelId() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//do this for above android 8 (android oreo)
			// we need to create a notification channel to display stuff
			
			
			if (mChannel != null) {
				// The channel is created once per service instance and then reused from mChannel.
				return mChannel.getId();
			}
			
			CharSequence name = App.get().getString(R.string.notification_channel_name);
			String description = App.get().getString(R.string.notification_channel_description);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			mChannel = new NotificationChannel("my_channel_01", name, importance);
			mChannel.setDescription(description);
			// Configure the notification channel.
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			
			mNotificationManager.createNotificationChannel(mChannel);
			
			return mChannel.getId();
			
		} else {
			//default for pre-android 8
			return "miscellaneous";
		}
		
	}
	
	
	

	@Override
	public boolean processPushAction(Map<String, String> values) {
		return false;
	}

	@Override
	public int getPushNotificationIcon() {
		return App.get().getPushNotificationIcon();
	}

	@Override
	public abstract Class<?> getMainActivityClass();

	@Override
	public abstract String getApplicationName(Context context);

	@Override
	public abstract boolean isApplicationActive();

	/** provide a default push message in case that the push does not provide one **/
	@Override
	protected String getDefaultPushMsg(){
		return null;
	}

	/**
	 * called upon creation of the service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}



	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (!C.IS_LIVE_BUILD) {
			FLog.log("PushService", "PushService.onMessageReceivedwith: from="+ message.getFrom() + "\nwith data="+ message.getData().toString() );
		}
		
		// The display text comes from the "message" key first. If that is missing, it falls back
		// to getDefaultPushMsg and then to the "alert" field of the "apps" JSON.
		String msgText = message.getData().get("message");
		
		boolean sound = true;
		// Sound defaults to on. A missing or non-numeric "sound" value keeps that default, and
		// only a value that parses to 0 turns it off.
		int soundCode = 1;
	    try {
	    	soundCode = Integer.parseInt(message.getData().get("sound"));
	    	sound = soundCode != 0;
	    } catch (Throwable t5) {
	    }
		
		// The silent check runs after the sound parse but before any text lookup, so silent pushes
		// never reach processPushAction.
		if (handleSilentPush(message)) {
			//silent pushes show no notification
			return;
		}
	    
		
		if (msgText == null || msgText.length() == 0) {
			//in case we didn't receive any text, fall back to the default message
			msgText = getDefaultPushMsg();
		}
		
		if (msgText == null) {
			//fall back to the alert in the "apps" container
			String apps = (String) message.getData().get("apps");
			
			
			try {
				JSONObject appsJSON = new JSONObject(apps);
				msgText = appsJSON.optString("alert");
			} catch (Throwable t) {
				
			}
		}
		
		// This runs for every non-silent push, even when no notification will be shown. Its return
		// value is ignored.
		processPushAction(message.getData());
						
		
		// A notification is built only while the app is not active and some text was found.
		if (!isApplicationActive() && msgText != null) {
			try {
				String appName = getApplicationName(App.get());
				// For example, the app name "News" and the message "Hi" produce the ticker "News:
				// Hi".
				String ticker = appName != null ? appName + ": " + msgText : msgText;

				Intent startMainActivity = getStartupActivityIntent(App.get(), message.getData());
				for(Map.Entry<String, String> entry : message.getData().entrySet()){
					startMainActivity.putExtra(entry.getKey(), entry.getValue());
				}

				startMainActivity.putExtra("extraIsPushOriginatedIntent", true);
				startMainActivity.putExtra("extraNotificationDisplayedTitle", appName);
				startMainActivity.putExtra("extraNotificationDisplayedMessage", msgText);



				PendingIntent contentIntent = createPendingIntent(startMainActivity, -1);

				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), getDefaultAppNotificationChannelId());



				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);

				// Without sound, vibration is dropped as well and only the default lights remain.
				if (!sound) {
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
				}

				builder.setTicker(ticker);
				builder.setContentTitle(appName);
				builder.setContentText(msgText);		
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msgText));

				builder.setContentIntent(contentIntent);

				builder.setSmallIcon(getPushNotificationIcon());
				
				Notification notification = builder.build();
				

				mNotificationManager.notify(NOTIFICATION_ID, notification);
			
			} catch(Exception e) {
				Log.e("PushService", "Error showing push notification!", e);
			}
		}

	}

	/**
	 * returns true for pushes carrying "adjust_purpose", which must not show a notification
	 */
	public boolean handleSilentPush(RemoteMessage intent) {
		
		// A push is silent if "adjust_purpose" is a top-level data key or a key inside the JSON
		// string stored under "data". Malformed nested JSON counts as not silent.
		if(intent == null || intent.getData() == null) return false;
		
		if (intent.getData() != null && intent.getData().containsKey("adjust_purpose")) {
			return true;
		}
		
		if (intent.getData() != null && intent.getData().containsKey("data")) {
			String js = intent.getData().get("data");
			try {
				JSONObject json = new JSONObject(js);
				if (json.has("adjust_purpose")) {
					return true;
				}
				
			} catch (Throwable exc) {
				return false;
			}
		}
		
		return false; 
	}
	
	/**
	 * Copies every data entry into the extras. When the action JSON has a "deeplink" string, the
	 * intent becomes ACTION_VIEW with that URI as its data.
	 */
	public Intent getStartupActivityIntent(Context context, Map<String, String> data){
		Intent i = new Intent(context, getMainActivityClass());
		Iterator<Map.Entry<String, String>> itt = data.entrySet().iterator();
		while(itt.hasNext()){
			Map.Entry<String, String> entry = itt.next();
			i.putExtra(entry.getKey(), entry.getValue());
		}

		JSONObject action = getActionJSONObject(data);
		if (action != null) {
			String deeplink = action.optString("deeplink", null);
			if (deeplink != null) {

				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(deeplink));

			}
		}
		return i;
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		
		if (PushManager.get() != null) {
			PushManager.get().registerForPushes(token);
		}
		App.get().onPushTokenReceived(token);
	}
}
