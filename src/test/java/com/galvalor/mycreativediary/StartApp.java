/*
 * The loop walks the chain of starts the app records. An intent with a component is built as that
 * activity, set up and idled; the activity is pictured unless finishing, and any dialog still
 * showing is pictured and declined through its negative button. An intent without a component is
 * taken as a permission request and granted. The run ends when no further activity start is
 * recorded. Screens are kept in order so a later grant can reach the one that asked.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start, not a test: launches the app under Robolectric from the manifest's launcher intent,
 * as the launcher does, follows the screens it opens, prints the text on each and writes a
 * picture of each to target/start-N.png. On a fresh install that is the restore offer; the start
 * then answers "no", as a new user does, and shows the empty calendar.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Counts pictured views across show calls and numbers the headings and file names.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // analytics hits are logged, not sent: this machine reaches no analytics server
        GoogleAnalytics.getInstance(app).setDryRun(true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        // getNextStartedActivity consumes starts in order, including starts made by declining a
        // dialog.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() == null) {
                allow(app, screens, intent);
                continue;
            }
            // asSubclass throws if the named class is not an Activity, which ends the run.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            screens.add(activity);
            idleMainLooper();
            if (!activity.isFinishing()) show(activity.getWindow().getDecorView(), activity.getTitle());
            // The latest dialog may belong to an earlier screen; isShowing skips dialogs already
            // dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(dialog.getWindow().getDecorView(), "dialog");
                // Only a dialog with a negative button is answered; any other dialog stays open
                // while the run moves on.
                if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    System.out.println("-> answering: " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    idleMainLooper();
                }
            }
        }
    }

    /** The system's permission dialog, answered as a new user does: allow, and the screen that asked is told. */
    private static void allow(Application app, List<Activity> screens, Intent dialog) {
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("-> allowing: " + Arrays.toString(names));
        shadowOf(app).grantPermissions(names);
        for (Activity asker : screens) {
            ShadowActivity.PermissionsRequest asked = shadowOf(asker).getLastRequestedPermission();
            // Matches by exact array equality, order included. Only the first matching screen gets
            // the result, and if none matches the permissions stay granted with no screen told.
            if (asked != null && Arrays.equals(asked.requestedPermissions, names)) {
                shadowOf(asker).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
                return;
            }
        }
    }

    private void show(View root, CharSequence title) throws Exception {
        shown++;
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== screen " + shown + ": " + title + " ==\n" + text);
        // A view never laid out has width and height 0, so it falls back to 720 by 1280 px, the
        // 360 by 640 dp configuration at xhdpi's scale of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Created after layout so the bitmap has the measured size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", "start-" + shown + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getPath() + ")");
    }

    private static void collect(View view, StringBuilder text) {
        // Skips gone and invisible views together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
