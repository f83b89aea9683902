/*
 * Drives AutoClickerService under Robolectric: each test starts the service and connects it, which
 * adds its single floating icon to the window manager, then touches the icon or calls the service
 * and checks the system setting, toasts, icon pose and gestures that result. The icon and its
 * layout params are captured once in connect and read by every test. Later assertions on params
 * see the service's changes, so the service updates that same object. Robolectric gives each test
 * fresh settings, preferences and shadow state, so no test depends on another running first.
 */
package com.obsatia.rotationpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AutoClickerServiceTest {

    private AutoClickerService service;
    private ImageView icon;
    private WindowManager.LayoutParams params;

    @Before
    public void connect() {
        // setupService only runs onCreate, so onServiceConnected is called by hand; the framework
        // would call it only after binding the accessibility service.
        service = Robolectric.setupService(AutoClickerService.class);
        service.onServiceConnected();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Exactly one overlay view must exist, so the cast below always picks the icon, and a
        // second view would fail here.
        assertEquals(1, windowManager.getViews().size());
        icon = (ImageView) windowManager.getViews().get(0);
        params = (WindowManager.LayoutParams) icon.getLayoutParams();
    }

    @Test
    public void manifestDeclaresTheServiceAsAndroidReadsIt() throws Exception {
        // Resolving by the accessibility-service action within this package reads the merged
        // manifest, so the checks see what the system would bind to.
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService").setPackage(service.getPackageName());
        ResolveInfo resolveInfo = service.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA);
        assertEquals(AutoClickerService.class.getName(), resolveInfo.serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", resolveInfo.serviceInfo.permission);

        // This constructor reads the service's meta-data, giving the feedback type, event mask and
        // capabilities as the system would see them.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(resolveInfo, service);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_SPOKEN, info.feedbackType);
        // Each event bit is tested on its own, so extra event types in the mask do not fail the
        // test.
        assertTrue((info.eventTypes & AccessibilityEvent.TYPE_WINDOWS_CHANGED) != 0);
        assertTrue((info.eventTypes & AccessibilityEvent.TYPE_VIEW_SCROLLED) != 0);
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0);
    }

    @Test
    public void connectingAddsThePhoneIconAtTheBottomRight() {
        assertNotNull(icon.getDrawable());
        // The connected pose is rotated -90 degrees, anchored bottom-right at x=50, y=-95; the
        // touch test expects these values to change after a second touch.
        assertEquals(-90f, icon.getRotation(), 0f);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        assertEquals(50, params.x);
        assertEquals(-95, params.y);
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP; the assertions that follow show the service acts
        // on the down alone.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void eachTouchFlipsAutoRotate() throws Exception {
        touch();
        // With a fresh settings store the first touch writes 0, turning auto-rotate off, and
        // toasts the matching text.
        assertEquals(0, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals("Rotation is unavailable.", ShadowToast.getTextOfLatestToast());

        // The second touch writes 1 back; the icon turns from -90 to 0, and x and y trade values,
        // 50/-95 becoming -95/50.
        touch();
        assertEquals(1, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals("Rotation is available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, icon.getRotation(), 0f);
        assertEquals(-95, params.x);
        assertEquals(50, params.y);
    }

    @Test
    public void touchWithoutTheWriteSettingsGrantChangesNothing() {
        // Setting the write-settings app op to errored withholds that grant from this uid and
        // package.
        shadowOf(service.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), service.getPackageName(), AppOpsManager.MODE_ERRORED);
        touch();
        // The default -1 comes back only if the key was never written, which shows the touch wrote
        // nothing.
        assertEquals(-1, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(-90f, icon.getRotation(), 0f);
    }

    private void event(int type, String packageName) {
        // Only the type and package are set, and the visibility assertions depend on just these
        // two fields.
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void iconShowsOnlyOverThePickedApps() {
        event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, "com.example.picked");
        assertEquals(View.GONE, icon.getVisibility()); // nothing saved yet

        // commit writes synchronously, so the next event already sees the picked set; the
        // preferences file and key must match the service's.
        service.getSharedPreferences(AutoClickerService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("setAppliedApps", Collections.singleton("com.example.picked")).commit();
        event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, "com.example.picked");
        assertEquals(View.VISIBLE, icon.getVisibility());
        event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, "com.example.other");
        assertEquals(View.GONE, icon.getVisibility());

        event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, "com.example.picked");
        // A click event from the keyboard package hides the icon, even though the picked app was
        // the last one in front.
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.inputmethod.latin");
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void swipeDispatchesOneGesture() {
        // onLoadEvent is called directly with 300 rather than through a touch; exactly one gesture
        // must be dispatched, and its first stroke lasts 1 ms.
        service.onLoadEvent(icon, params, 300);
        ShadowAccessibilityService shadow = Shadow.extract(service);
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertEquals(1, shadow.getGesturesDispatched().get(0).description().getStroke(0).getDuration());
    }
}
