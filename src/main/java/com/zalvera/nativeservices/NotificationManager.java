/*
 * Builds Android notifications from HTML text plus a JSON object of options, and either posts them
 * at once or schedules them through AlarmManager as a broadcast to BackgroundReceiver. The
 * Unity-facing entry points move onto the current activity's UI thread and hand off to the Context
 * overload of showNotification. That overload works out the title, icons, layouts, channel, group,
 * actions, id and show time from the extras. Each scheduled notification is also recorded in a
 * JSON array under one key in the default SharedPreferences. The receiver component is enabled
 * whenever a record is saved and disabled when that list is cleared or pruned to empty; the
 * restore, remove and cancel methods all work on that same list.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NotificationChannels;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
	private final static String TAG = NotificationManager.class.getSimpleName();

	/**
	 * Entry point called from Unity. The extras string is parsed on the caller's thread: a null or
	 * empty string means no extras, and a parse error is logged and the notification is dropped.
	 * Nothing happens if there is no current activity. The work then runs on the UI thread with
	 * canCache set to true, so the launch intent stores the extras under "localNotificationData".
	 */
	public static void showNotification(final String notificationContent, final String notificationExtrasJson) {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}

		JSONObject notificationExtras = null;
		if (!TextUtils.isEmpty(notificationExtrasJson)) {
			try {
				notificationExtras = new JSONObject(notificationExtrasJson);
			}
			catch (JSONException e) {
				Log.e(TAG, "Failed to parse notification extras", e);
				return;
			}
		}

		// Anonymous Runnable classes can only capture effectively final locals, so the parsed
		// result is copied into a final variable here.
		final JSONObject finalNotificationExtras = notificationExtras;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNotification(activity, notificationContent, finalNotificationExtras, true);
			}
		});
	}

	/**
	 * Takes HTML content and optional extras, and ends in one of three ways. It posts the
	 * notification now, or it sets an alarm and saves a record for later. Or it returns without
	 * doing either: when a muted channel is reported before Android O, or when the computed show
	 * time is past the "expires" value.
	 */
	public static void showNotification(Context context, String content, JSONObject extras, boolean canCache) {
		CharSequence notificationMessage = Html.fromHtml(content);

        Notification.Builder notificationBuilder = new Notification.Builder(context.getApplicationContext());

		Intent targetActivity = new Intent(context, RedirectActivity.class);
		// Intent matching for PendingIntent looks at the action but not at extras. The timestamp
		// makes each launch intent distinct, so FLAG_UPDATE_CURRENT with request code 0 does not
		// overwrite the extras of an earlier notification's tap target.
		targetActivity.setAction("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION." + System.currentTimeMillis());
		if (extras != null) {
			targetActivity.putExtra(canCache ? "localNotificationData" : "notificationData", extras.toString());
		}
		targetActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
	    notificationBuilder.setAutoCancel(true);

		CharSequence title = "";
        // Below Android N the application label is the default title. From N on, the default title
        // stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			PackageManager packageManager = context.getPackageManager();
			title = applicationInfo.loadLabel(packageManager).toString();
		}

		int titleStringId = 0;
		// If the "title" value starts with a letter, it is first tried as a string resource name,
		// and the literal text is used only if no such resource exists. For example, "promo_title"
		// resolves to that resource, while "50% off" is shown as written. Without a "title" key,
		// an optional "notificationTitle" string resource is used.
		if (extras != null && extras.has("title")) {
			title = extras.optString("title");
			if (!TextUtils.isEmpty(title) && Character.isLetter(title.charAt(0))) {
				titleStringId = context.getResources().getIdentifier(title.toString(), "string", context.getPackageName());
			}
		} else {
			titleStringId = context.getResources().getIdentifier("notificationTitle", "string", context.getPackageName());
		}

		Spanned notificationTitle = Html.fromHtml((titleStringId != 0) ? context.getString(titleStringId) : title.toString());
		if (!TextUtils.isEmpty(notificationTitle)) {
            notificationBuilder.setContentTitle(notificationTitle);
		}

        notificationBuilder.setContentText(notificationMessage);
        // Messages longer than 12 characters get the expandable big-text style on Jelly Bean and
        // later. A 13-character message expands; "Hello" does not.
        boolean allowBigText = (notificationMessage.length() > 12);
        if (allowBigText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(notificationMessage);
            notificationBuilder.setStyle(bigTextStyle);
        }

        // The small icon comes from a manifest meta-data entry. Bundle.getInt gives 0 when the key
        // is missing, and any exception also leaves 0, which falls back to the application icon.
        int iconResource = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                iconResource = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            }
        } catch (Exception e) {
            // fall back to the application icon
        }
        notificationBuilder.setSmallIcon(iconResource != 0 ? iconResource : context.getApplicationInfo().icon);

		// "icon" names a drawable resource that becomes the large icon. Names that do not resolve
		// are ignored.
		if (extras != null && extras.has("icon")) {
			String icon = extras.optString("icon");
			if (!TextUtils.isEmpty(icon) && Character.isLetter(icon.charAt(0))) {
				int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				if (iconId != 0) {
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
				}
			}
		}

		// "layout" is a comma-separated list of layout names, and the first one that resolves
		// becomes the collapsed view. For example, with "promo_v2,promo" and no promo_v2 resource,
		// promo is used. "layout_big" is searched the same way for the expanded view, which
		// otherwise reuses the collapsed one. The local variables layout and layouts are reused
		// for that inner search, which is safe only because the outer loop breaks right after.
		if (extras != null && extras.has("layout")) {
			String layout = extras.optString("layout");
			if (!TextUtils.isEmpty(layout)) {
				String[] layouts = layout.split(",");
				for (String item: layouts) {
					int layoutId = 0;
					if (!TextUtils.isEmpty(item) && Character.isLetter(item.charAt(0))) {
						layoutId = context.getResources().getIdentifier(item, "layout", context.getPackageName());
						if (layoutId != 0) {
							RemoteViews baseView = bindRemoteView(context, layoutId, notificationTitle, notificationMessage, extras.optJSONObject("layout_args"));
							RemoteViews moreView = baseView;
							if (extras.has("layout_big")) {
								layout = extras.optString("layout_big");
								if (!TextUtils.isEmpty(layout)) {
									layouts = layout.split(",");
									for (String bigItem : layouts) {
										layoutId = 0;
										if (!TextUtils.isEmpty(bigItem) && Character.isLetter(bigItem.charAt(0))) {
											layoutId = context.getResources().getIdentifier(bigItem, "layout", context.getPackageName());
											if (layoutId != 0) {
												moreView = bindRemoteView(context, layoutId, notificationTitle, notificationMessage, extras.optJSONObject("layout_args"));
												break;
											}
										}
									}
								}
							}

							// From Android N on, the collapsed view is also used as the heads-up
							// view. Older versions accept only a single custom view, so any big
							// layout is unused there.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								notificationBuilder.setCustomContentView(baseView);
								notificationBuilder.setCustomBigContentView(moreView);
                                notificationBuilder.setCustomHeadsUpContentView(baseView);
							} else {
								//noinspection deprecation
								notificationBuilder.setContent(baseView);
							}
							break;
						}
					}
				}
			}
		}

		// The channel comes from "channel", or from "origin" only when "channel" is absent, and a
		// name is accepted only if NotificationChannels reports that it exists. A "channel" value
		// that is present but unknown gives "main" without checking "origin".
		String channel = "main";
		if (extras != null && extras.has("channel")) {
			String extrasChannel = extras.optString("channel");
			if (!TextUtils.isEmpty(extrasChannel) && NotificationChannels.isChannelExists(extrasChannel)) {
				channel = extrasChannel;
			}
		} else if (extras != null && extras.has("origin")) {
		    String extrasChannel = extras.optString("origin");
			if (!TextUtils.isEmpty(extrasChannel) && NotificationChannels.isChannelExists(extrasChannel)) {
				channel = extrasChannel;
			}
        }

        // On Android O and later, the channel id is set on the builder, and "timeout"
        // (milliseconds, applied only when positive) makes the system dismiss the notification.
        // Before O, NotificationChannels.notificationDataForChannel fills in the channel's
        // settings on the builder, and a false result drops the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channel);
			if (extras != null && extras.has("timeout")) {
				long timeout = extras.optLong("timeout");
				if (timeout > 0) {
					notificationBuilder.setTimeoutAfter(timeout);
				}
			}
        } else {
            if (!NotificationChannels.notificationDataForChannel(context, channel, notificationBuilder)) {
                Log.d(TAG, "This notification channel was muted by user");
                return;
            }
        }

        // Every notification gets a group, "default" unless "group" names another.
        // GROUP_ALERT_CHILDREN keeps the summary that notify posts from alerting a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String group = "default";
			if (extras != null && extras.has("group")) {
				String extrasGroup = extras.optString("group");
                if (!TextUtils.isEmpty(extrasGroup)) {
                	group = extrasGroup;
				}
			}
			notificationBuilder.setGroup(group);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
            }
        }

        notificationBuilder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// The timestamp is shown unless "show_when" is present and false.
        	boolean showWhen = extras == null || !extras.has("show_when") || extras.optBoolean("show_when");
        	notificationBuilder.setShowWhen(showWhen);
		}

        // The id is the hash of the message text, so posting an identical message replaces the
        // earlier one. A non-empty "notification_id" string is hashed instead. Reusing the same
        // name, such as "daily", therefore always replaces the previous notification or alarm with
        // that name.
        int notificationId = notificationMessage.toString().hashCode();
		if (extras != null && !TextUtils.isEmpty(extras.optString("notification_id"))) {
			notificationId = extras.optString("notification_id").hashCode();
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each entry in "actions" becomes a button. An entry with "action" fires that intent
			// action, with "uri" as optional data. An entry with only "uri" opens it with
			// ACTION_VIEW. Entries with neither key, or entries that are not objects, are skipped.
			if (extras != null && extras.has("actions")) {
				JSONArray actions = extras.optJSONArray("actions");
				if (actions != null && actions.length() > 0) {
					for (int i = 0; i < actions.length(); i++) {
						JSONObject action = actions.optJSONObject(i);
						if (action == null) {
							continue;
						}

						Intent actionIntent = null;
						if (action.has("action")) {
							String actionName = action.optString("action");
							Uri data = action.has("uri") ? Uri.parse(action.optString("uri")) : null;
							actionIntent = new Intent(actionName, data);
						} else if (action.has("uri")) {
							String url = action.optString("uri");
							actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						} else {
							continue;
						}

						// The literal "null" is also rejected, since optString can return that
						// text for a JSON null. The icon falls back to the system default button
						// drawable.
						String iconUrl = action.has("icon") ? action.optString("icon") : null;
						int iconResId = android.R.drawable.btn_default;
						if (!TextUtils.isEmpty(iconUrl) && !"null".equals(iconUrl) && Character.isLetter(iconUrl.charAt(0))) {
							int testResId = context.getResources().getIdentifier(iconUrl, "drawable", context.getPackageName());
							if (testResId != 0) {
								iconResId = testResId;
							}
						}

						String actionTitle = null;
						int titleResId = 0;
						if (action.has("title")) {
							actionTitle = action.optString("title");
							if (!TextUtils.isEmpty(actionTitle) && !"null".equals(actionTitle) && Character.isLetter(actionTitle.charAt(0))) {
								int testResId = context.getResources().getIdentifier(actionTitle, "string", context.getPackageName());
								if (testResId != 0) {
									titleResId = testResId;
								}
							}
						}

						// The button label is the string resource when one resolved. A missing,
						// empty or "null" title falls back to the system "untitled" string.
						// Anything else is used as literal text, so {"title":"Open"} with no
						// string resource named Open shows "Open".
						if (titleResId != 0 || TextUtils.isEmpty(actionTitle) || "null".equals(actionTitle)) {
							if (titleResId == 0) {
								titleResId = android.R.string.untitled;
							}
							actionTitle = context.getString(titleResId);
						}

						notificationBuilder.addAction(new Notification.Action.Builder(iconResId,
								actionTitle,
								PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
					}
				}
			}
		}

		// "when" is an epoch time in milliseconds. Without it, the notification is due now.
		long showTime = extras != null && extras.has("when") ? extras.optLong("when") : System.currentTimeMillis();
		if (extras != null && extras.has("whenCondition")) {
			JSONObject whenCondition = extras.optJSONObject("whenCondition");
			if (whenCondition != null) {
				// With "local" set, "when" is read as a wall-clock time written as if it were UTC,
				// and the device zone offset is subtracted. In UTC+3, a value meaning 09:00 UTC
				// becomes 06:00 UTC, which is 09:00 on the device. If the result is already in the
				// past, it moves forward one day.
				if (whenCondition.has("local") && whenCondition.optBoolean("local")) {
					// для локальных уведомлений приводим "when" к часовому поясу устройства
					if (extras.has("when")) {
						TimeZone timeZone = TimeZone.getDefault();
						showTime -= timeZone.getOffset(showTime);
						if (showTime < System.currentTimeMillis()) {
							showTime += 24 * 60 * 60 * 1000L; // добавляем сутки
						}
					}
				}

				// "period" is an allowed hour window "from-to", each hour in 0–23. A show time
				// outside the window moves to the start hour of the same day, keeping its seconds.
				// If that is earlier than the original time, a day is added. With "9-21", 23:30
				// becomes 09:00 the next day and 03:00 becomes 09:00 the same day. With "22-6",
				// hours 6 through 21 move to 22:00. A time inside the window leaves the calendar
				// unchanged, so the show time stays as it was.
				if (whenCondition.has("period")) {
					String period = whenCondition.optString("period");
					String[] hours = period.split("-");
					if (hours.length == 2) {
						int from = Integer.parseInt(hours[0]);
						int to = Integer.parseInt(hours[1]);

						if (from >= 0 && from < 24 && to >= 0 && to < 24 && from != to) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(showTime);
							int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
							if (from < to) {
								if (currentHour < from || currentHour >= to) {
									calendar.set(Calendar.HOUR_OF_DAY, from);
									calendar.set(Calendar.MINUTE, 0);
								}
							} else {
								if (currentHour < from && currentHour >= to) {
									calendar.set(Calendar.HOUR_OF_DAY, from);
									calendar.set(Calendar.MINUTE, 0);
								}
							}
							if (showTime > calendar.getTimeInMillis()) {
								showTime = calendar.getTimeInMillis() + (24 * 60 * 60 * 1000);
							} else {
								showTime = calendar.getTimeInMillis();
							}
						} else {
							Log.e(TAG, "Wrong whenCondition period format: out of bounds");
						}
					} else {
						Log.e(TAG, "Wrong whenCondition period format: must be int range");
					}
				}
				// "expires" is an epoch time in milliseconds. If the adjusted show time falls
				// after it, the notification is neither posted nor scheduled.
				if (whenCondition.has("expires")) {
					long timeExpires = whenCondition.optLong("expires");
					if (timeExpires > 0 && showTime > timeExpires) {
						return; // notification expired
					}
				}
			} else {
				Log.e(TAG, "whenCondition must be json object");
			}
		}

		// сразу показываем уведомления с пустым расписанием, без расписания, либо в течении пары секунд после момента расписания
		if (showTime <= System.currentTimeMillis() + 2000) {
			notify(context, notificationId, notificationBuilder.build());
		} else {
			notificationBuilder.setWhen(showTime);
			// в противном случае - планируем показ через AlarmManager
			Intent notificationIntent = new Intent(context, BackgroundReceiver.class);
			// Putting the id in the action gives each id its own broadcast PendingIntent.
			// Rescheduling the same id therefore replaces the earlier alarm, and
			// cancelFutureNotifications rebuilds this exact action to find the alarm again.
			notificationIntent.setAction("com.zalvera.nativeservices.NOTIFY." + notificationId);
			notificationIntent.putExtra("notification_id", notificationId);
			notificationIntent.putExtra("notification", notificationBuilder.build());
			PendingIntent pendingAlarm = PendingIntent.getBroadcast(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				// RTC_WAKEUP uses wall-clock time and can wake the device. On KitKat and later,
				// set() may be delivered inexactly.
				alarmManager.set(AlarmManager.RTC_WAKEUP, showTime, pendingAlarm);
			}

			// The record keeps the original content and extras, not the adjusted show time, so
			// restoring rebuilds the notification from its raw "when".
			saveNotificationData(context, notificationId, content, extras);
		}
	}

	/**
	 * Removes this app's notifications from the shade on the UI thread. Scheduled alarms and the
	 * saved list are left untouched.
	 */
	public static void clearAllNotifications() {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.app.NotificationManager notificationManager = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancelAll();
				}
			}
		});
	}

	/**
	 * For each saved id, rebuilds the intent that matches the scheduled broadcast, then cancels
	 * both the alarm and the PendingIntent. After that, the saved list is cleared and the receiver
	 * is disabled. Because the clearing comes after the catch, the list is reset even when its
	 * JSON cannot be parsed.
	 */
	public static void cancelFutureNotifications() {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				String schedule = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
				try {
					JSONArray scheduledNotifications = new JSONArray(schedule);
					for (int i = 0; i < scheduledNotifications.length(); i++) {
						JSONObject notificationPacket = scheduledNotifications.optJSONObject(i);
						if (notificationPacket != null && notificationPacket.has("id")) {
							Intent notificationIntent = new Intent(activity, BackgroundReceiver.class);
							notificationIntent.setAction("com.zalvera.nativeservices.NOTIFY." + notificationPacket.optInt("id"));
							PendingIntent pendingAlarm = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, notificationIntent, 0);
							AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
							if (alarmManager != null) {
								alarmManager.cancel(pendingAlarm);
							}
							pendingAlarm.cancel();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "Failed to cancel scheduled notifications due to json exception", e);
				}

				preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();

				PackageManager pm = activity.getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(activity, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		});
	}

	/**
	 * Rewrites the saved list without the entries matching this id. Entries that are not objects
	 * are dropped too. Once nothing remains, the receiver is disabled.
	 */
	static void removeNotificationData(Context context, int notificationId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String schedule = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
		try {
			JSONArray scheduledNotifications = new JSONArray(schedule);
			JSONArray newList = new JSONArray();
			for (int i = 0; i < scheduledNotifications.length(); i++) {
				JSONObject notificationPacket = scheduledNotifications.optJSONObject(i);
				if (notificationPacket != null && notificationPacket.optInt("id") != notificationId) {
					newList.put(notificationPacket);
				}
			}
			preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", newList.toString()).apply();

			if (newList.length() == 0) {
				PackageManager pm = context.getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to remove scheduled notifications due to json exception", e);
		}
	}

	/**
	 * The list is cleared and the receiver disabled before replaying. Each replayed entry then
	 * goes through showNotification again, which saves it afresh and re-enables the receiver.
	 * Entries with no "when", or whose raw "when" is not in the future, are dropped for good. The
	 * raw value is compared before any "local" or "period" adjustment.
	 */
	static void restoreNotificationData(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String schedule = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
		try {
			JSONArray scheduledNotifications = new JSONArray(schedule);
			preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();

			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			for (int i = 0; i < scheduledNotifications.length(); i++) {
				JSONObject notificationPacket = scheduledNotifications.optJSONObject(i);
				if (notificationPacket != null && notificationPacket.has("id") && notificationPacket.has("content")) {
					JSONObject extras = notificationPacket.optJSONObject("extras");
					if (extras != null && extras.has("when")) {
						long showTime = extras.optLong("when");
						if (showTime > System.currentTimeMillis()) {
							showNotification(context, notificationPacket.optString("content"), notificationPacket.optJSONObject("extras"), true);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to restore scheduled notifications due to json exception", e);
		}
	}

	/**
	 * Posts only while ActivityLifecycleListener reports the app as inactive, so a notification
	 * that comes due while the app is in use is discarded. On Android N and later, the same object
	 * is posted again as the group summary, with its id taken from the hash of the group name. Its
	 * defaults are cleared so the summary makes no sound or vibration. The last show time is
	 * stored only when something was posted.
	 */
	static void notify(Context context, int notificationId, Notification notification) {
		android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null && !ActivityLifecycleListener.isApplicationActive()) {
			manager.notify(notificationId, notification);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				notification.flags |= Notification.FLAG_GROUP_SUMMARY;
                notification.defaults = 0;
				manager.notify(notification.getGroup().hashCode(), notification);
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.zalvera.nativeservices.notification_show_time", System.currentTimeMillis()).apply();
		}
	}

	/**
	 * Inserts or replaces the record by id. An existing entry is overwritten in place; otherwise
	 * the index equals the list length, so put appends. For example, saving id 7 into
	 * [{id:3},{id:7}] replaces the second entry. The receiver is enabled so the scheduled
	 * broadcast can be delivered.
	 */
	private static void saveNotificationData(Context context, int notificationId, String content, JSONObject extras) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String schedule = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
		try {
			JSONArray scheduledNotifications = new JSONArray(schedule);
			int atIndex = scheduledNotifications.length();
			for (int i = 0; i < scheduledNotifications.length(); i++) {
				JSONObject notificationPacket = scheduledNotifications.optJSONObject(i);
				if (notificationPacket != null && notificationPacket.optInt("id") == notificationId) {
					atIndex = i;
					break;
				}
			}

			JSONObject newNotificationPacket = new JSONObject();
			newNotificationPacket.put("id", notificationId);
			newNotificationPacket.put("extras", extras);
			newNotificationPacket.put("content", content);

			scheduledNotifications.put(atIndex, newNotificationPacket);

			preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", scheduledNotifications.toString()).apply();

			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to serialize scheduled notifications due to json exception", e);
		}
	}

	/**
	 * The layout is inflated locally only to find out what kind of view each id points to, while
	 * all changes go onto the RemoteViews. The text1 and text2 ids receive the title and message
	 * when the layout contains them. Each "layout_args" key is a view id name. An ImageView takes
	 * a drawable name (no spaces, starting with a letter), and a TextView takes HTML text, as in
	 * {"badge":"icon_gold","subtitle":"<b>Today</b>"}. Every view found is made visible. With no
	 * inflater, the blank View has no children, so all arguments are skipped.
	 */
	private static RemoteViews bindRemoteView(Context context, int layoutId, CharSequence title, CharSequence text, JSONObject layoutArgs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = (inflater != null) ? inflater.inflate(layoutId, null) : new View(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

		remoteViews.setTextViewText(android.R.id.text1, title);
		remoteViews.setTextViewText(android.R.id.text2, text);

		if (layoutArgs != null) {
			Iterator<String> idsIterator = layoutArgs.keys();
			while (idsIterator.hasNext()) {
				String key = idsIterator.next();
				if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0))) {
					continue;
				}

				int argViewId = context.getResources().getIdentifier(key, "id", context.getPackageName());
				if (argViewId != 0) {
					View argView = view.findViewById(argViewId);
					if (argView != null) {
						String arg = layoutArgs.optString(key);
						if (argView instanceof ImageView) {
							if (!TextUtils.isEmpty(arg) && !arg.contains(" ") && Character.isLetter(arg.charAt(0))) {
								int drawableId = context.getResources().getIdentifier(arg, "drawable", context.getPackageName());
								if (drawableId != 0) {
									remoteViews.setImageViewResource(argViewId, drawableId);
								}
							}
						} else if (argView instanceof TextView) {
							remoteViews.setTextViewText(argViewId, (arg == null) ? "" : Html.fromHtml(arg));
						} else {
							Log.w(TAG, "Push layout view with id " + key + " not TextView or ImageView");
						}
						remoteViews.setViewVisibility(argViewId, View.VISIBLE);
					}
				}
			}
		}

		return remoteViews;
	}
}
