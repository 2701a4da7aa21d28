/*
 * Runs the Google Play in-app billing purchase flow for a subscription. subscribe maps the tapped
 * button to a SKU and asks the shared billing service in VariableStorage for a buy intent,
 * launched with request code 1001; onActivityResult then records the outcome in
 * VariableStorage.bSubscribed and, on success, in shared preferences.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

public class Subscribe extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Already subscribed users leave at once, before the layout is set.
		if (VariableStorage.bSubscribed) {
			finish();
			return;
		}
		setContentView(R.layout.activity_subscribe);
	}

	public void subscribe(View v) {
		String sku;

		switch (v.getId()) {
			case R.id.one_month:
				sku = getString(R.string.sku6);
				break;
			case R.id.three_month:
				sku = getString(R.string.sku7);
				break;
			case R.id.six_month:
				sku = getString(R.string.sku8);
				break;
			case R.id.twelve_month:
				sku = getString(R.string.sku9);
				break;
			// Any other view id buys the same SKU as the one-month button.
			default:
				sku = getString(R.string.sku6);
		}
		try {
			String payload = "inapp:"+getPackageName()+":one_month_subscribe";
			// Billing API version 3 with type "subs"; the purchase screen opens only when the
			// bundle holds a BUY_INTENT and RESPONSE_CODE 0, otherwise nothing happens.
			Bundle buyIntentBundle = VariableStorage.mService.getBuyIntent(3, getPackageName(),
				sku, "subs", payload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if(pendingIntent != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0)
				startIntentSenderForResult(pendingIntent.getIntentSender(),
					1001,
					new Intent(), 0, 0, 0);
		} catch (NullPointerException e) {
			// A null billing service or bundle ends here and leaves the user unsubscribed.
			VariableStorage.bSubscribed = false;
		} catch (RemoteException e) {
			VariableStorage.bSubscribed = false;
		} catch (IntentSender.SendIntentException e) {
			VariableStorage.bSubscribed = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 1001)
			return;
		// Only RESULT_OK with response code 0 counts; the flag is saved under the R.string.sid key
		// so it survives restarts, and one analytics event is sent.
		if (resultCode == RESULT_OK && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
			VariableStorage.bSubscribed = true;
			SharedPreferences spf = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE);
			Editor editor = spf.edit();
			editor.putBoolean(getString(R.string.sid), VariableStorage.bSubscribed);
			editor.apply();
			VariableStorage.sTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("Subscribed")
				.build());
			finish();
		} else {
			VariableStorage.bSubscribed = false;
			finish();
		}
	}
}
