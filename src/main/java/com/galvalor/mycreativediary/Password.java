/*
 * Guards the diary with one text password stored under "pass" in the app's shared preferences,
 * where an empty string means no password. Started normally, it asks for the password and opens
 * CalendarPage on a match. Started with the extra "set" true, it swaps to save and clear buttons,
 * so the password can be set, changed or removed once the old one is entered. A reset dialog runs
 * a 30-minute countdown and clears the password when it ends.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

/*
* Класс с паролем
*/
public class Password extends Activity {
    /**
     * Holds the password; onCreate sets it and every handler reads it.
     */
    private SharedPreferences spPass;
    /**
     * Set by the countdown's onFinish; the reset dialog's OK button clears the password only when
     * this is true.
     */
    private boolean bFinished = false;
    /**
     * The running reset countdown, cancelled when the dialog is cancelled or the activity is
     * destroyed.
     */
    private CountDownTimer cdtReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        this.findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);
        spPass = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE);
        // Set mode hides enter and reset and shows save and clear. The new-password field appears
        // only when a password is already stored; otherwise the first field's text becomes the
        // password.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("set", false)) {
            findViewById(R.id.btnEnter).setVisibility(View.GONE);
            findViewById(R.id.btnReset).setVisibility(View.GONE);
            findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClear).setVisibility(View.VISIBLE);
            if (!spPass.getString("pass", "").equals("")) {
                findViewById(R.id.tvNewPass).setVisibility(View.VISIBLE);
                findViewById(R.id.evNewPass).setVisibility(View.VISIBLE);
            }
        }
    }

    public void password(View view) {
        String enterPass = ((EditText) findViewById(R.id.evOldPass)).getText().toString();
        // Both sides are upper-cased, so this check ignores case, unlike save and clean, which
        // compare exactly; with no password stored, an empty entry matches and opens the calendar.
        if (spPass.getString("pass", "").toUpperCase().equals(enterPass.toUpperCase())) {
            Intent intent = new Intent(getApplicationContext(), CalendarPage.class);
            intent.putExtra("first", false);
            startActivity(intent);
            this.finish();
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.wrong_password);
            adb.setMessage(R.string.incorrect_password);
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        }
    }

    public void save(View view) {
        String passOld = spPass.getString("pass", "");
        String passEnter = ((EditText) findViewById(R.id.evOldPass)).getText().toString();
        String passNew = ((EditText) findViewById(R.id.evNewPass)).getText().toString();
        // With a password stored, the old one must match exactly before the new field's text
        // replaces it; a wrong entry shows an alert that closes the screen on OK.
        if (!passOld.equals("")) {
            if (passOld.equals(passEnter)) {
                spPass.edit().putString("pass", passNew).apply();
                finish();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.wrong_password);
                adb.setMessage(R.string.incorrect_password);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                Password parent = this;
                adb.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        parent.finish();
                    }
                });
                adb.show();
            }
        } else {
            // With none stored, the first field's text becomes the password, since onCreate hid
            // the new-password field in this case.
            spPass.edit().putString("pass", passEnter).apply();
            finish();
        }
    }

    public void clean(View view) {
        String passOld = spPass.getString("pass", "");
        String passEnter = ((EditText) findViewById(R.id.evOldPass)).getText().toString();
        if (!passOld.equals("")) {
            if (passOld.equals(passEnter)) {
                // Clearing stores an empty string, which password() then matches against an empty
                // entry.
                spPass.edit().putString("pass", "").apply();
                finish();
            } else {
                Password parent = this;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.wrong_password)
                        .setMessage(R.string.incorrect_password)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                parent.finish();
                            }
                        })
                        .show();
            }
        } else {
            // With nothing stored there is nothing to check, so the empty value is written again
            // and the screen closes.
            spPass.edit().putString("pass", "").apply();
            finish();
        }
    }

    public void reset(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final TextView tvTime = new TextView(this);
        tvTime.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each reset starts unfinished, so OK before the countdown ends leaves the password as it
        // is.
        bFinished = false;
        adb
                .setTitle(R.string.reset_password)
                .setView(tvTime)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back or through the cancel button's dialog.cancel() stops
                        // the countdown, so it cannot clear the password later.
                        cdtReset.cancel();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The cancel button also closes the whole password screen.
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // onFinish has already cleared the password by then, so this write repeats
                        // it.
                        if (bFinished) spPass.edit().putString("pass", "").apply();
                    }
                })
                .create();
        adb.show();
        // 1800000 ms is 30 minutes, with a tick once a second.
        cdtReset = new CountDownTimer(1800000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Turned into whole seconds, so 1799000 ms becomes 1799 and shows as 29:59 after
                // the wait text.
                millisUntilFinished = millisUntilFinished / 1000;
                tvTime.setText(String.format(Locale.ENGLISH, "%s %d:%02d", getString(R.string.wait), millisUntilFinished / 60, millisUntilFinished % 60));
            }

            @Override
            public void onFinish() {
                tvTime.setText(R.string.can_reset_password);
                // The password is cleared here even if OK is never pressed, as long as the dialog
                // was not cancelled first.
                spPass.edit().putString("pass", "").apply();
                bFinished = true;
                this.cancel();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // cdtReset is null when reset was never opened; cancelling stops a countdown that would
        // otherwise clear the password after the screen is gone.
        if (cdtReset != null) cdtReset.cancel();
        super.onDestroy();
    }
}
