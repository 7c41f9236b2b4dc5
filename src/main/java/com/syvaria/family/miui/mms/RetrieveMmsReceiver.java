/*
 * For the retrieve action, reads a message id from the MsgId extra and asks MmsDoor to download
 * that MMS; other actions are ignored.
 */
package com.syvaria.family.miui.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvaria.mms.MmsDoor;

public class RetrieveMmsReceiver extends BroadcastReceiver {

	private static final String TAG = "RetrieveMmsReceiver";
	private static final String ACTION_SYVARIA_MMS_RETRIEVE = "com.syvaria.mms.RETRIEVE_MMS";
	@Override
	public void onReceive(Context context, Intent intent) {

		if (ACTION_SYVARIA_MMS_RETRIEVE.equals(intent.getAction())) {
			long msgId = intent.getLongExtra("MsgId", -1);
			// A missing extra yields the default -1, so absent or negative ids are logged and
			// dropped.
			if (msgId < 0) {
				Log.d(TAG, "onReceive retrieve msgid error");
				return;
			}
			MmsDoor.retrieveMms(context, msgId);
		}
	}

}
