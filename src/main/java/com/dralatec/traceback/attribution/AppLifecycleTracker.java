/*
 * Picks one app-wide lifecycle tracker and answers whether the app has a started activity and
 * which activity is current. On API 14 and later, create registers a callback tracker with the
 * Application. That tracker counts started activities in a weak map and broadcasts an intent for
 * each activity event. It also broadcasts app-to-foreground when the count rises to one and
 * app-to-background when it falls to zero. Older platforms get a tracker that inspects running
 * processes instead. The configChanging flag carries state from one activity's stop to the next
 * activity's start.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the app's lifecycle and determines whether there's an active activity.
 */
public abstract class AppLifecycleTracker {

	/**
	 * Set once by create and not cleared anywhere here, so every later create call returns this
	 * same object.
	 */
	static private AppLifecycleTracker instance = null;
	private static int shiftKey = 109;

	/**
	 * Arguments are only used on the first call; later calls ignore them, including a different
	 * application or activity.
	 */
	public static AppLifecycleTracker create(Application application, Activity activity) {
		if (instance == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				instance = new CallbacksTracker(application, activity);
			} else {
				instance = new LegacyTracker();
				// Only the legacy branch logs here, with its tag and message both produced by
				// decode.
				LogUtils.LogDebug(decode(199, 17, 1, false, "").intern(), decode(207, 34, 13, false, "").intern());
			}
		}

		return instance;
	}

	// Shifts each char, rotates the result left by "rotation" and optionally reverses it.
	private static String decode(int offset, int length, int rotation, boolean reverse, String data) {
		char[] input = null;
		if (data != null) {
			input = data.toCharArray();
		}

		// Output has exactly length chars, so data must hold at least length chars.
		char[] output = new char[length];
		for (int index = 0; index < length; index++) {
			output[index] = (char) (input[index] + offset);
			output[index] -= shiftKey;
		}

		if (rotation > 0) {
			char[] copy = new char[length];
			System.arraycopy(output, 0, copy, 0, length);
			// Left rotation: with length 5 and rotation 2, "abcde" becomes "cdeab", because the
			// first two chars land at split 3 and the remaining three move to the front.
			int split = length - rotation;
			System.arraycopy(copy, 0, output, split, rotation);
			System.arraycopy(copy, rotation, output, 0, split);
		}

		char[] result;
		// Reversal runs after the rotation, so swapping these two steps would give a different
		// string.
		if (reverse) {
			result = new char[length];
			for (int index = 0; index < length; index++) {
				result[index] = output[length - index - 1];
			}
		} else {
			result = output;
		}
		return new String(result);
	}

	public abstract boolean hasStartedActivities();

	public abstract Activity getCurrentActivity();

	public abstract void release();

	/**
	 * Written in onActivityStopped and read in onActivityStarted, so a stop followed by a restart
	 * during a configuration change reports neither background nor foreground.
	 */
	boolean configChanging = false;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static final class CallbacksTracker extends AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
		
		private static byte[] keyTable = {};
		private static int keyA = 288996497;
		private static int keyB = 82;
		
		private static int keyD = 311734413;
		
		private WeakReference<Application> application;
		private WeakReference<Activity> currentActivity;
		
		/**
		 * Holds activities started but not yet stopped. Weak keys let a finished activity drop out
		 * without removal, and every access locks this.
		 */
		private Map<Activity, Boolean> startedActivities = new WeakHashMap<Activity, Boolean>();

		// Builds the string char by char from a running sum over keyTable; the length may also come from keyTable.
		private static String decodeText(int base, int offset, byte mask, short delta, int lengthKey) {
			StringBuilder builder = new StringBuilder();
			// A sum of -1 switches to reading the length from keyTable at keyA + offset.
			int length = lengthKey + keyB;
			boolean lengthFromTable = length == -1;

			if (lengthFromTable) {
				length = (byte) (keyTable[keyA + offset] + keyB);
			}

			if (length > 0) {
				// Index starts at the far end and walks backward. When the length came from the
				// table, one more step is added so that length byte is not read again.
				int index = offset + length - 2 + keyA + (lengthFromTable ? 1 : 0);

				// Only the first char comes directly from base; each later char adds a masked
				// table byte to the previous one.
				char current = (char) (base + keyD);
				builder.append(current);

				for (int position = 1; position < length; position++) {
					current += (byte) (keyTable[index] + delta) ^ mask;
					index--;
					builder.append(current);
				}
			}

			return builder.toString();
		}

		public CallbacksTracker(Application application, Activity activity) {
			this.application = new WeakReference<Application>(application);
			// Counting the passed activity as started lets hasStartedActivities report true before
			// any callback has arrived.
			if (activity != null) {
				currentActivity = new WeakReference<Activity>(activity);
				synchronized (this) {
					startedActivities.put(activity, Boolean.TRUE);
				}
			}

			// Registration comes after the fields are set, so callbacks find them initialized.
			application.registerActivityLifecycleCallbacks(this);
		}

		@Override
		public final Activity getCurrentActivity() {
			// Null until the constructor or a created, started or resumed callback stores an
			// activity; get() can also return null once the activity is collected.
			if (currentActivity != null) {
				return currentActivity.get();
			}

			return null;
		}

		@Override
		public final synchronized boolean hasStartedActivities() {
			return startedActivities.size() > 0;
		}

		@Override
		public final void release() {
			// Only stops further callbacks; the singleton, the map and currentActivity stay as
			// they are.
			if (application != null) {
				Application app = application.get();

				if (app != null) {
					app.unregisterActivityLifecycleCallbacks(this);
				}
			}
		}

		private static void dispatchEvent(Activity activity, String action,
				Bundle bundle) {
			LogUtils.LogDebug("CallbacksTracker",
					"Event " + action
							+ " for " + activity);
			try {

				// The intent carries the activity class name as JSON under the user-info key. It
				// also carries the values returned by DeviceInfo.putTempObject for the activity
				// (uuid suffix "0") and for the bundle (suffix "1").
				Intent intent = new Intent(action).putExtra(
						LocalEventConsts.EVENT_KEY_USER_INFO,
						new JSONObject().put(
								LocalEventConsts.EVENT_KEY_ACTIVITY,
								activity.getClass().getName()).toString())
						.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "0",
								DeviceInfo.putTempObject(activity, action));

				if (bundle != null) {
					intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID
							+ "1", DeviceInfo.putTempObject(bundle, action));
				}

				BroadcastRegistry.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
			} catch (JSONException e) {

				LogUtils.LogError("CallbacksTracker",
						"Cannot dispatch event: " + e.getLocalizedMessage());
			}
		}

		@Override
		public final void onActivityResumed(Activity activity) {
			// Resume always overwrites, so this ends up as the most recently resumed activity.
			currentActivity = new WeakReference<Activity>(activity);
			dispatchEvent(activity,
					LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
		}

		@Override
		public final void onActivityPaused(Activity activity) {
			dispatchEvent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
		}

		@Override
		public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Uses the class monitor, so notifyAll wakes threads waiting on
			// AppLifecycleTracker.class for the first activity.
			synchronized (AppLifecycleTracker.class) {
				if (currentActivity == null) {

					currentActivity = new WeakReference<Activity>(activity);
					AppLifecycleTracker.class.notifyAll();
				}
			}
			dispatchEvent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED,
					savedInstanceState);
		}

		@Override
		public final void onActivityStarted(Activity activity) {
			// Fills the reference only if none is set yet; resume is what replaces it later.
			if (currentActivity == null) {
				currentActivity = new WeakReference<Activity>(activity);
			}

			synchronized (this) {
				startedActivities.put(activity, Boolean.TRUE);
			}

			dispatchEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED,
					null);
			if (!activity.getLocalClassName().equals(
							"")) {

				synchronized (this) {
					// Example: on rotation, the stop sets configChanging to true and the count
					// reaches 0 without a background event. The restart then sees 1 with the flag
					// still true, so it logs a change instead of sending a foreground event.
					if (startedActivities.size() == 1) {
						if (!configChanging) {
							BroadcastRegistry
									.getInstance(activity.getApplicationContext())
									.sendBroadcast(
											new Intent(
													LocalEventConsts.EVENT_APP_TO_FOREGROUND));

							LogUtils.LogDebug("CallbacksTracker",
									"App to foreground");
							return;
						}
					}
					LogUtils.LogDebug("CallbacksTracker",
							"Started activities changed");
				}
			}
		}

		@Override
		public final void onActivityStopped(Activity activity) {
			dispatchEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED,
					null);
			// Taken from the stopping activity before the count check below reads it.
			configChanging = activity.isChangingConfigurations();
			// Stays -1 when the activity was not tracked, which skips both the broadcast and the
			// log.
			int size = -1;

			synchronized (this) {
				if (startedActivities.containsKey(activity)
						&& !activity.getLocalClassName().equals(
							"")) {
					startedActivities.remove(activity);
					size = startedActivities.size();
				}
			}

			if (size >= 0) {
				if (size == 0) {
					if (!configChanging) {
						BroadcastRegistry.getInstance(activity.getApplicationContext())
								.sendBroadcast(
										new Intent(
												LocalEventConsts.EVENT_APP_TO_BACKGROUND));
						// Core is notified directly in addition to the broadcast.
						Core.getInstance().onAppToBackground();
						LogUtils.LogDebug("CallbacksTracker",
								"App to background");
						return;
					}
				}

				LogUtils.LogDebug("CallbacksTracker",
						"Started activities changed");
			}
		}

		@Override
		public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			dispatchEvent(activity,
					LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE,
					outState);
		}

		@Override
		public final void onActivityDestroyed(Activity activity) {
			dispatchEvent(activity,
					LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
		}

	}

	/**
	 * Has no lifecycle callbacks, so there is never a current activity, and foreground state comes
	 * from the process list.
	 */
	static final class LegacyTracker extends AppLifecycleTracker {
		
		private static long key = -3328516259265795888L;
		private static char[] table = {};

		/**
		 * Each char is the table entry XOR j*key XOR c, truncated to 16 bits.
		 */
		private static String decodeChars(char c, int i, int length) {
				char[] data = new char[length];
				for ( int j = 0; j < length; j++ ) {
					data[j] = (char) ( table[ i + j ] ^ j * key ^ c );
				}

			return new String( data );
		}
		
		@Override
		public final Activity getCurrentActivity() {
			return null;
		}

		@Override
		public final boolean hasStartedActivities() {
			// Needs Core to hold a context; "activity" is the system service name for
			// ActivityManager.
			ActivityManager activityManager = (ActivityManager) Core.getInstance().getContext()
					.getSystemService("activity");
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager
					.getRunningAppProcesses();

			// A null process list is treated as having no started activity.
			if (processes == null) {
				return false;
			}

			String packageName = Core.getInstance().getContext()
					.getPackageName();

			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only a process with foreground importance and a name equal to the package name
				// counts.
				if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					continue;
				}

				if (process.processName.equals(packageName)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public final void release() {

		}

		/**
		 * Private, so only create builds this class.
		 */
		private LegacyTracker() {
			
		}

	}
	
}
