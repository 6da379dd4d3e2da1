/*
 * Tracks what kind of connection the device has and reports changes. subscribe takes a reading at
 * once and then registers for connectivity-change broadcasts. Each broadcast re-reads the active
 * network and maps it to a NetworkType. Only when that differs from the last value is the new id
 * forwarded through CoreUtils under "OnNetworkChanged". The last value is static, so the static
 * getNetworkType() reads it without an instance and all instances share it. The registration flag
 * is per instance and stops subscribe or unsubscribe from acting twice.
 */
package com.zalvera.nativeservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvera.nativeservices.core.CoreUtils;

public class NativeServicesRuntimeReceiver extends BroadcastReceiver {
	private static final String TAG = "RuntimeReceiver";
	private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Starts as UNKNOWN, so a first reading of any other type is reported.
	 */
	private static NetworkType mNetworkType = NetworkType.UNKNOWN;

	/**
	 * Guards against registering or unregistering the same receiver twice with the Context.
	 */
	private boolean mIsRegistered = false;

	public static String getNetworkType() {
		return mNetworkType.getId();
	}


	public void subscribe(Context context) {
		if (mIsRegistered) {
			return;
		}

		// Read before registering so the current state is sent without waiting for a broadcast.
		onNetworkStateChanged(context);
		context.registerReceiver(this, new IntentFilter(NETWORK_STATE_CHANGE_ACTION));

		mIsRegistered = true;
	}

	public void unsubscribe(Context context) {
		if (!mIsRegistered) {
			return;
		}

		context.unregisterReceiver(this);

		mIsRegistered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null || intent.getAction() == null) {
			return;
		}

		// Only the connectivity action triggers a re-read; any other action is ignored.
		switch (intent.getAction()) {
			case NETWORK_STATE_CHANGE_ACTION:
				onNetworkStateChanged(context);
				break;

			default:
				break;
		}
	}

	private void onNetworkStateChanged(Context context) {
		NetworkType current = getNetworkType(context);

		// Repeated broadcasts that leave the type unchanged send nothing.
		if (current != mNetworkType) {
			mNetworkType = current;
			CoreUtils.sendUnityMessage("OnNetworkChanged", mNetworkType.getId());
		}
	}

	private NetworkType getNetworkType(Context context) {

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
			// A missing, disconnected or unavailable active network counts as NONE.
			if (info == null || !info.isConnected() || !info.isAvailable()) {
				return NetworkType.NONE;
			}

			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return NetworkType.WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
				return NetworkType.ETHERNET;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Mobile links are graded by radio subtype. For example, HSPA reports "3g" and LTE
				// reports "4g", while any subtype not listed here reports "unknown".
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_GSM:
						return NetworkType.MOBILE_2G;

					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
						return NetworkType.MOBILE_3G;

					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_IWLAN:
						return NetworkType.MOBILE_4G;

					case TelephonyManager.NETWORK_TYPE_NR:
						return NetworkType.MOBILE_5G;

					default:
						return NetworkType.UNKNOWN;
				}
			}

			// Connection types other than Wi-Fi, Ethernet and mobile fall through to UNKNOWN.
			return NetworkType.UNKNOWN;
		} catch (SecurityException e) {
			Log.e(TAG, "Need permission ACCESS_NETWORK_STATE to be added in Manifest");
		}

		return NetworkType.UNKNOWN;
	}

	/**
	 * Each constant carries the lowercase id that is sent to the listener and returned by
	 * getNetworkType().
	 */
	private enum NetworkType {
		UNKNOWN("unknown"),
		MOBILE_2G("2g"),
		MOBILE_3G("3g"),
		MOBILE_4G("4g"),
		MOBILE_5G("5g"),
		WIFI("wifi"),
		ETHERNET("ethernet"),
		NONE("none");

		private final String id;

		NetworkType(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
