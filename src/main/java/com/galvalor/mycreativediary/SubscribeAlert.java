/*
 * A non-cancellable dialog offering a subscription: the positive button opens Subscribe, the
 * negative one only closes, and with bDestroy set both buttons also call onBackPressed on the
 * owning activity.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class SubscribeAlert extends AlertDialog {
	/**
	 * True from the public constructor; the protected one lets a subclass keep the calling
	 * activity open.
	 */
	private final boolean bDestroy;

	public SubscribeAlert(final Context context) {
		super(context);
		bDestroy = true;
		init(context);
	}
	
	protected SubscribeAlert(final Context context, final boolean bDestroy) {
		super(context);
		this.bDestroy = bDestroy;
		init(context);
	}

	/**
	 * The context must be an Activity when bDestroy is true, since both buttons cast it.
	 */
	private void init(final Context context){
		setTitle(context.getString(R.string.buy_subscribe));
		setCancelable(false);
		setMessage(context.getString(R.string.available_after_subscribe));
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (bDestroy)
					((Activity) context).onBackPressed();
				dialog.cancel();
			}
		});
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes_please), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				context.startActivity(new Intent(context.getApplicationContext(), Subscribe.class));
				if (bDestroy)
					((Activity) context).onBackPressed();
				dialog.cancel();
			}
		});
	}
}
