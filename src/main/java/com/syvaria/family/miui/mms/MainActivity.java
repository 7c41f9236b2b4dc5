/*
 * Shows the main layout and logs every MMS-received or MMS-downloaded broadcast that MmsDoor sends
 * while this activity exists. The receiver is registered on the application object in onCreate and
 * removed from it in onDestroy, so these two calls must stay paired.
 */
package com.syvaria.family.miui.mms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.syvaria.mms.MmsDoor;

public class MainActivity extends Activity {

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The message Uri, if present, is in the MmsDoor.EXTRA_MMS_URI extra.
			Log.d("MainActivity", "receive intent="+intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(MmsDoor.ACTION_SYVARIA_MMS_RECEIVED);
		filter.addAction(MmsDoor.ACTION_SYVARIA_MMS_DOWNLOADED);

		MyApplication.getCurrent().registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onDestroy() {

		// Unregisters from the same application object used in onCreate, because unregistering a
		// receiver that was never registered there throws IllegalArgumentException.
		MyApplication.getCurrent().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

}
