/*
 * Connects the app to the MMS transaction code. New and downloaded messages become app-wide
 * broadcasts carrying the message Uri, and retrieve requests by id become a retrieve transaction
 * started on TransactionService. The broadcast methods rely on MyApplication.getCurrent already
 * being set.
 */
package com.syvaria.mms;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.android.mms.transaction.TransactionService;
import com.syvaria.family.miui.mms.MyApplication;

public class MmsDoor {

	public static final String EXTRA_MMS_URI = "extra_mms_uri";

	public static final String ACTION_SYVARIA_MMS_RECEIVED = "com.syvaria.mms.MMS_RECEIVED";
	public static final String ACTION_SYVARIA_MMS_DOWNLOADED = "com.syvaria.mms.MMS_DOWNLOADED";

	public static void onNewMms(Uri mmsUri) {
		Log.d("MmsDoor", "onNewMms uri=" + mmsUri);
		Intent intent = new Intent();
		intent.setAction(ACTION_SYVARIA_MMS_RECEIVED);
		// The Uri is stored under EXTRA_MMS_URI, where listeners such as MainActivity's receiver
		// can read it.
		intent.putExtra(EXTRA_MMS_URI, mmsUri);
		MyApplication.getCurrent().sendBroadcast(intent);
	}

	public static void onMmsDownloaded(Uri mmsUri) {
		Log.d("MmsDoor", "onMmsDownloaded uri=" + mmsUri);
		Intent intent = new Intent();
		intent.setAction(ACTION_SYVARIA_MMS_DOWNLOADED);
		intent.putExtra(EXTRA_MMS_URI, mmsUri);
		MyApplication.getCurrent().sendBroadcast(intent);
	}

	public static void retrieveMms(Context context, long msgId) {
		// Turns the row id into a message Uri, e.g. id 42 becomes the MMS content Uri with /42
		// appended.
		Uri messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);
		retrieveMms(context, messageUri);
	}

	/**
	 * Passes the Uri as a string under "uri" and the retrieve type under "type", the extras
	 * TransactionService is started with.
	 */
	private static void retrieveMms(Context context, Uri mmsUri) {
		Intent intent = new Intent(context, TransactionService.class);
		intent.putExtra("uri", mmsUri.toString());
		intent.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);
		context.startService(intent);
	}

}
