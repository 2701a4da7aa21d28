/*
 * Process-wide static state shared by the activities: colours, fonts, settings, the diary
 * database, the billing service, the analytics tracker and the subscription flag. The class holds
 * no instance state, and apart from the constants every field is set by code outside this class.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.Ringtone;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Date;

public class VariableStorage {
	public static int bgColor, colorToday, colorWork, colorFree, txColor;
	public static File db_file_name;
	public static final String DB_FILE_NAME = "diary.db";
	public static String languageCode, appLocale;
	public static Date dLastDay; 
	public static Typeface tf_pacifico, tf_bebas, tf_lobster, tf_pangolin, tf_caveat, tf_neucha, tf_comfortaa;
	public static Typeface tf_ko1, tf_ko2, tf_ko3, tf_ko4, tf_ko5;
	public static boolean bAutoSave, bReset, bInScroll;
	public static String sBegin, sEnd;
	public static Ringtone ringTone;
	/**
	 * Page type names, filled through Utils.initSnames when still null.
	 */
	public static String[] sNames;
	public static SQLiteDatabase dbDiary;
	public static int iActualFont;
	public static float fActualFontMagnifier;
	public static final int DRIVE_RESOLVE = 30; 
	public static final String DRIVE_FOLDER = "MyDiary";
    public static int iActualPage;
    public static Activity ads;
    public static final int PICK_PHOTO_FROM_CAMERA = 1;
    public static final int PICK_PHOTO_FROM_GALLERY = 2;
    public static final int ALLOWED = 120;
    public static Tracker sTracker;
    public static IInAppBillingService mService;
    /**
     * Volatile so a write on one thread is seen by readers on others; Subscribe sets it and also
     * stores it in shared preferences.
     */
    public static volatile boolean bSubscribed;
}
