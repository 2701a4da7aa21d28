/*
 * Saves or restores the diary through GDrive, but only once Utils.permissionRequester reports that
 * permission is available. When the screen opens with no diary loaded, it asks whether to restore
 * one: yes starts a load, and no sets VariableStorage.bReset and moves on to CalendarPage. Both
 * saveBackup and loadBackup record in recall which operation was asked for. If permission then
 * arrives through onRequestPermissionsResult, that same operation runs again without a second tap.
 * Before handing off to GDrive, each operation shows a blocking progress dialog and sends an
 * analytics event.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

public class Backup extends Activity {
	private GDrive gDrive;
	private ProgressDialog pgDialog;
	private Context context;

	/**
	 * These are the values recall takes; its starting 0 matches neither, so a permission grant
	 * then retries nothing.
	 */
	private static final int LOAD = 1,
			SAVE = 2;
	private int recall = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
		context = this;

		if (VariableStorage.dbDiary == null){
			new AlertDialog.Builder(this)
					.setTitle(R.string.backup)
					.setMessage(R.string.try_to_restore)
					.setCancelable(true)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							recall = LOAD;
							loadBackup(null);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							VariableStorage.bReset = true;
							// context is used because inside the listener this is the listener,
							// not the activity.
							context.startActivity(new Intent(context, CalendarPage.class));
							((Activity) context).finish();
						}
					})
					.create().show();
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The Drive resolve request returns to the calendar whatever the resultCode.
		if (requestCode == VariableStorage.DRIVE_RESOLVE) {
			startActivity(new Intent(this, CalendarPage.class));
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == VariableStorage.ALLOWED){
			// Only the first grant result is checked, and permissionRequester must agree again
			// before the remembered operation reruns.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (Utils.permissionRequester(this)){
					switch (recall){
						case LOAD:
							loadBackup(null);
							break;
						case SAVE:
							saveBackup(null);
							break;
					}
				}
			}
		}
	}

	public void saveBackup(View v){
		recall = SAVE;
		// When this returns false nothing else happens here, and the retry relies on recall
		// already being set.
		if (Utils.permissionRequester(this)) {
			gDrive = new GDrive(getApplicationContext(), this);
			pgDialog = new ProgressDialog(this);
			pgDialog.setTitle(getString(R.string.save_backup));
			pgDialog.setIndeterminate(true);
			// The dialog cannot be dismissed by the user, so onDestroy is where it gets cancelled.
			pgDialog.setCancelable(false);
			pgDialog.show();

			VariableStorage.sTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Backup save").build());
			gDrive.save();
		}
	}

	public void loadBackup(View v){
		recall = LOAD;
		if (Utils.permissionRequester(this)) {
			gDrive = new GDrive(getApplicationContext(), this);
			pgDialog = new ProgressDialog(this);
			pgDialog.setTitle(getString(R.string.restore_backup));
			pgDialog.setIndeterminate(true);
			pgDialog.setCancelable(false);
			pgDialog.show();

			VariableStorage.sTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Backup load").build());
			gDrive.load();
		}
	}

	/**
	 * Cancelling the still-showing progress dialog keeps it from outliving the destroyed
	 * activity's window.
	 */
	@Override
	protected void onDestroy() { super.onDestroy(); if (pgDialog != null) pgDialog.cancel(); }
}
