/*
 * Decides when to show a rate-the-app prompt, using static state that init restores from the
 * private preference file "rpspstore". init must run first, and only its first call takes effect;
 * until then onSuccessfulPurchase and onUserInteraction return at once. onSuccessfulPurchase
 * records purchases for the current version code, and onUserInteraction counts interactions and
 * calls showPopup once every gate passes. The button handlers persist the user's choice, and that
 * choice gates the prompt on later launches.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4plib.R;
import com.obnomex.util.AppsUtil;

/**
 * Prompts the user to rate the app with the options [Rate], [Later] and [Never].
 * <p/>
 * [Rate] opens the store page and [Never] stops the prompt for the current version code.
 * [Later] lowers the stored purchase count by the configured step, so more purchases are needed before the next prompt.
 */
public class RatePopup {

	// true when the prompt was already consumed for the current version code
	private static boolean versionConsumed = true;
	// true when a purchase was made in the current version code
	private static boolean purchaseMade = false;

	/**
	 * Loaded from the "timeToAllowMs" preference in init; the prompt is allowed only once the
	 * current time is past it.
	 */
	private static long timeToAllowMs = 0;

	/**
	 * Set in init to the init time plus delayFromLaunch.
	 */
	private static long earliestPromptTime;

	/**
	 * Incremented only after all the gates in onUserInteraction pass, so interactions before the
	 * purchase conditions are met are not counted.
	 */
	private static int userInteractionCount = 0;
	/**
	 * Stays at MAX_VALUE before init so the count can never reach it; init lowers it to at least
	 * 1.
	 */
	private static int interactionThreshold = Integer.MAX_VALUE;
	/**
	 * Amount that Later subtracts from the purchase count; a value of 0 or below hides the Later
	 * button.
	 */
	private static int laterStep = 10;

	private static int purchaseCountThreshold = 0;
	/**
	 * In-memory copy of the "pcinvc" preference.
	 */
	private static int purchaseCount = 0;

	/**
	 * Makes every init call after the first a no-op.
	 */
	private static boolean initialized = false;

	/**
	 * When non-null, showPopup hands control to it and builds no dialog, so no handle method runs
	 * unless that prompt calls one.
	 */
	private static RatePopupCustomInterface customPrompt;

	private static void markConsumed(Activity activity) {
		versionConsumed = true;
		// Storing the current version code means init on a later launch of this version sets
		// versionConsumed, while a new version code prompts again.
		putPrefInt(activity, "consumedVC", getAppVersionCode(activity));
		putPrefLong(activity, "timeToAllowMs", 0);
	}

	/**
	 * The custom prompt is called on the caller's thread, and the built-in dialog is posted to the
	 * UI thread.
	 */
	private static void showPopup(final Activity activity) {

		if (customPrompt != null) {
			customPrompt.fireRatePopup(activity);
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				String title = activity.getString(R.string.ratePopupTitle);
				String appName = activity.getString(R.string.app_name);
				// An empty title string means the dialog has no title; otherwise the title is a
				// format string that takes the app name.
				if (title.length() > 0) {
					builder.setTitle(String.format(title, appName));
				}

				builder.setMessage(R.string.ratePopupMsg);

				builder.setPositiveButton(R.string.ratePopupRate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						handleRateBtn(activity);
					}
				});

				if (laterStep > 0) {
					builder.setNeutralButton(R.string.ratePopupLater, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handleLaterBtn(activity);
						}
					});
				}

				builder.setNegativeButton(R.string.ratePopupNever, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						handleNeverBtn(activity);
					}
				});

				// Not cancelable, so the dialog closes only through one of its buttons.
				builder.setCancelable(false);
				AlertDialog ad = builder.create();
				ad.show();
			}
		});
	}

	/**
	 * These preference helpers all use the same private file, and commit writes synchronously.
	 */
	private static int getPrefInt(Context context, String name, int defaultZeroValue) {
		return context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).getInt(name, defaultZeroValue);
	}

	private static long getPrefLong(Context context, String name, long defaultZeroValue) {
		return context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).getLong(name, defaultZeroValue);
	}

	private static void putPrefInt(Context context, String name, int val) {
		SharedPreferences.Editor editor = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).edit();
		editor.putInt(name, val);
		editor.commit();
	}

	private static void putPrefLong(Context context, String name, long val) {
		SharedPreferences.Editor editor = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).edit();
		editor.putLong(name, val);
		editor.commit();
	}

	public static int getAppVersionCode(Context con) {
		int result;
		try {
			PackageManager pm = con.getPackageManager();
			PackageInfo info = pm.getPackageInfo(con.getPackageName(), 0);
			result = info.versionCode;
		} catch (Throwable t) {
			// Any failure yields version code 0.
			result = 0;
		}
		return result;
	}

	/**
	 * For example, a count of 12 with laterStep 10 becomes 2, so with a threshold of 5 the prompt
	 * waits for 3 more purchases.
	 */
	public static void handleLaterBtn(Activity activity) {
		purchaseCount = purchaseCount - laterStep;
		if (purchaseCount == 0) {
			purchaseCount = 0;
		}
		putPrefInt(activity, "pcinvc", purchaseCount);
	}

	public static interface RatePopupCustomInterface {
		public void fireRatePopup(Activity activity);
	}

	public static void handleNeverBtn(Activity activity) {
		markConsumed(activity);
	}

	public static void handleRateBtn(Activity activity) {
		try {
			// markConsumed runs only if startActivity does not throw, so a failed launch leaves
			// the prompt active.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppsUtil.getStoreLink(activity.getPackageName()))));
			markConsumed(activity);
		} catch (Throwable t) {
		}

	}

	public static void init(Activity activity, int interactionsBeforeAsk, int laterStepRepeatAsk) {
		// Uses one required purchase, no launch delay and the built-in dialog.
		init(activity, interactionsBeforeAsk, laterStepRepeatAsk, 1, 0, null);
	}

	public static void onSuccessfulPurchase(Activity context) {

		if (!initialized) {
			return;
		}

		// Storing the version code of this purchase lets init on a later launch of the same
		// version set purchaseMade.
		putPrefInt(context, "lpvc", getAppVersionCode(context));
		purchaseMade = true;
		// The count is read back from preferences rather than the field, so it includes the reset
		// that init may have done.
		int purcCount = getPrefInt(context, "pcinvc", 0);
		purcCount++;
		putPrefInt(context, "pcinvc", purcCount);
		purchaseCount = purcCount;
	}

	/**
	 * Call on user interactions with the activity; shows the popup once all conditions are met.
	 */
	public static void onUserInteraction(Activity activity) {

		// Cheap flag checks come first, so the counter and the log run only when a prompt is
		// possible.
		if (!initialized || versionConsumed || !purchaseMade || purchaseCount < purchaseCountThreshold) {
			return;
		}

		userInteractionCount++;
		Log.i("RatePopup", "onUserInteractionCount=" + userInteractionCount);
		// With an interaction threshold of 3, the third counted interaction shows the prompt, and
		// so does each one after it while the gates still pass.
		if (userInteractionCount >= interactionThreshold && System.currentTimeMillis() > timeToAllowMs && System.currentTimeMillis() > earliestPromptTime) {
			showPopup(activity);
		}
	}

	/**
	 * @param userInteractionsBeforeAskingOnLaunch Number of user interactions since init, before the popup can be displayed
	 */
	public static void init(Activity activity, final int userInteractionsBeforeAskingOnLaunch, int laterStepRepeatAsk, int minPurchasesBeforeAsking, long delayFromLaunch, RatePopupCustomInterface customPrompt) {

		if (initialized) {
			return;
		}

		RatePopup.customPrompt = customPrompt;

		// Values below 1 are clamped to 1.
		interactionThreshold = userInteractionsBeforeAskingOnLaunch < 1 ? 1 : userInteractionsBeforeAskingOnLaunch;
		laterStep = laterStepRepeatAsk;
		purchaseCountThreshold = minPurchasesBeforeAsking;

		int vc = getAppVersionCode(activity);
		int vcc = getPrefInt(activity, "consumedVC", -1);
		int lpvc = getPrefInt(activity, "lpvc", -1);
		purchaseCount = getPrefInt(activity, "pcinvc", 0);

		// Consumed only if the stored version code equals the current one; a missing value (-1)
		// never matches.
		versionConsumed = vc == vcc;
		purchaseMade = vc == lpvc || purchaseCountThreshold == 0; // no purchase needed when the threshold is 0

		// Resets the stored count so that purchases made under earlier version codes do not count
		// toward the threshold.
		if (!purchaseMade) {
			putPrefInt(activity, "pcinvc", 0);
		}

		timeToAllowMs = getPrefLong(activity, "timeToAllowMs", 0);
		// The launch delay is measured from this init call.
		earliestPromptTime = System.currentTimeMillis() + delayFromLaunch;
		initialized = true;
	}
}
