/*
 * Started-service counterpart of the retrieve receiver: it takes the same action and MsgId extra
 * and forwards valid ids to MmsDoor. It does not support binding, so onBind returns null.
 */
package com.syvaria.family.miui.mms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syvaria.mms.MmsDoor;

public class RetrieveMmsServices extends Service {

	private static final String TAG = "RetrieveMmsServices";
	private static final String ACTION_SYVARIA_MMS_RETRIEVE = "com.syvaria.mms.RETRIEVE_MMS";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Guards against a null intent, which the system may pass when it restarts a service.
		if (intent != null && ACTION_SYVARIA_MMS_RETRIEVE.equals(intent.getAction())) {
			long msgId = intent.getLongExtra("MsgId", -1);
			// The default -1 marks a missing id; such intents are logged and ignored.
			if (msgId < 0) {
				Log.d(TAG, "onReceive retrieve msgid error");
				return;
			}
			MmsDoor.retrieveMms(this, msgId);
		}
	}

}
