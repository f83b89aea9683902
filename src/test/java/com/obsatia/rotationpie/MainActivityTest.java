/*
 * Starts MainActivity under Robolectric and checks the MainFragment behavior around it. It covers
 * which permission buttons show, what each button's dialog opens, how returning from a settings
 * screen or resuming with grants changes the buttons, and the open counter. Grants are faked
 * through shadows (app ops, canDrawOverlays, enabled accessibility services, SDK_INT) before the
 * activity is started or resumed, so the fragment sees them at those points.
 */
package com.obsatia.rotationpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPermissionButtonsAdBannerAndAppsList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Finding both fragments by id shows the layout attached them.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.installedAppsFragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getOverlary).getVisibility());
        // The stub AdView is inflated here, so the layout works without ad services.
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertNotNull(activity.findViewById(R.id.listView));
    }

    @Test
    public void eachButtonShowsItsDialogWhoseOkOpensItsSettingsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // With write-settings denied, the system-settings button is visible and can be tapped.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);

        Intent intent = tapAndConfirm(activity, R.id.getSystemSettings);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.obsatia.rotationpie", intent.getDataString());
        // The support library puts the fragment's index in the high bits of a fragment's request
        // code, so only the low 16 bits are compared. getNext also removes the entry, so the next
        // tap's peek sees its own intent.
        assertEquals(5468, shadowActivity.getNextStartedActivityForResult().requestCode & 0xffff);

        intent = tapAndConfirm(activity, R.id.getOverlary);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.obsatia.rotationpie", intent.getDataString());
        // The overlay entry is kept so its result can be replayed below.
        ShadowActivity.IntentForResult overlay = shadowActivity.getNextStartedActivityForResult();
        assertEquals(5469, overlay.requestCode & 0xffff);

        intent = tapAndConfirm(activity, R.id.getAccessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());
        assertEquals(5470, shadowActivity.getNextStartedActivityForResult().requestCode & 0xffff);

        // Back from the overlay screen with the grant: that button is disabled.
        ShadowSettings.setCanDrawOverlays(true);
        // The grant is set before the result arrives; afterwards only the overlay button is
        // disabled, and the accessibility button stays enabled.
        shadowActivity.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertFalse(activity.findViewById(R.id.getOverlary).isEnabled());
        assertTrue(activity.findViewById(R.id.getAccessibility).isEnabled());
    }

    private Intent tapAndConfirm(MainActivity activity, int buttonId) {
        Button button = activity.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // getLatestDialog returns the newest dialog, so each tap finds its own even while older
        // ones exist.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work the click posted to the main looper, so the started activity is
        // recorded before the peek.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the entry in place, and the caller consumes it with
        // getNextStartedActivityForResult.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void grantedOverlayAndAccessibilityHideTheButtonsAndShowReady() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getAccessibility).getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        // The enabled-service entry names this package and AutoClickerService, so it stands for
        // this app's own service being switched on.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = activity.getPackageName();
        resolveInfo.serviceInfo.name = AutoClickerService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolveInfo);
        shadowOf(activity.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));

        // Pausing and resuming reruns the resume-time checks with the new grants, without
        // recreating the activity.
        controller.pause().resume();

        assertEquals(View.GONE, activity.findViewById(R.id.getOverlary).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.getAccessibility).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.getSystemSettings).getVisibility());
        AlertDialog ready = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ready.isShowing());
        // android.R.id.message holds the AlertDialog body text, which must equal body_ready.
        assertEquals(activity.getString(R.string.body_ready), ((TextView) ready.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void belowAndroid6TheOverlayIsGrantedAtInstallSoItsButtonHides() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int sdk = Build.VERSION.SDK_INT;
        // LOLLIPOP_MR1 is set only around the resume and restored in finally, so later tests see
        // the real SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            controller.pause().resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View.GONE, controller.get().findViewById(R.id.getOverlary).getVisibility());
    }

    @Test
    public void eachStartAddsOneToTheOpenCount() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start stores 1 under intOpenCount.
        assertEquals(1, context.getSharedPreferences(MainFragment.PREFS_NAME, Context.MODE_PRIVATE).getInt("intOpenCount", 0));

        // A second activity in the same test shares the application's preferences, so the count
        // reaches 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, context.getSharedPreferences(MainFragment.PREFS_NAME, Context.MODE_PRIVATE).getInt("intOpenCount", 0));
    }
}
