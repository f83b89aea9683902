/*
 * Main screen that loads a banner ad, counts how many times its view is created, and shows three
 * buttons for requesting permissions: writing system settings, drawing overlays and accessibility.
 * On each resume it checks all three, hides the buttons whose permission is granted, and shows a
 * ready dialog when overlay and accessibility are both granted. Each request button first shows an
 * explanatory dialog. Its OK opens the matching system settings screen through
 * startActivityForResult. onActivityResult then uses the request code to re-check that one
 * permission and enable or disable its button.
 */
package com.obsatia.rotationpie;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class MainFragment extends Fragment {


    /**
     * Same preferences file the service and app list use; here it only holds the open count.
     */
    public static final String PREFS_NAME = "com.obsatia.rotationpie";
    Button btnSystemSettings;
    Button btnGetOverlary;
    Button btnGetAccessibility;
    /**
     * The three request codes are distinct so onActivityResult can tell which settings screen has
     * returned.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    public static int ACTION_MANAGE_SystemSettings_PERMISSION_REQUEST_CODE = 5468;
    public static int ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE = 5470;
    ProgressDialog dialProgress;
    FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Loaded and incremented by onLoadOpenCount each time the view is created.
     */
    private int intOpenCount = 0;
    boolean isShowedAd = false;

    boolean isRunning; //서비스구동확인용.

    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Runs on every view creation, so a recreated view also counts as an open.
        onLoadOpenCount();


        mFirebaseAnalytics =FirebaseAnalytics.getInstance(getActivity());

        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        // Starts loading the banner into the layout's ad view.
        mAdView.loadAd(adRequest1);

        btnSystemSettings = view.findViewById(R.id.getSystemSettings);
        btnGetOverlary = view.findViewById(R.id.getOverlary);
        btnGetAccessibility = view.findViewById(R.id.getAccessibility);


        // Each button only starts a request while its permission is missing; otherwise the click
        // does nothing.
        btnSystemSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkSystemWriteSettingsPermissions()) {
                    setSystemWriteSettingsPermissions();
                } //권한을 가지고 있지 않는 경우
            }
        });


        btnGetOverlary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkOverlayPermissions()) {
                    setOverlayPermssions();
                } //권한을 가지고 있지 않는 경우
            }
        });

        btnGetAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkAccessibilityPermissions()) {
                    setAccessibilityPermissions();
                } //권한을 가지고 있지 않는 경우
            }
        });

        return view;
    }

    /**
     * Each button is shown and enabled only while its permission is missing, and hidden and
     * disabled once granted.
     */
    public void checkPermissions() {

        boolean boolAdmin = checkSystemWriteSettingsPermissions();
        boolean boolOverlay = checkOverlayPermissions();
        boolean boolAccessibility = checkAccessibilityPermissions();

        if (!boolAdmin) {

            btnSystemSettings.setEnabled(true);
            btnSystemSettings.setVisibility(View.VISIBLE);
        } else {

            btnSystemSettings.setEnabled(false);
            btnSystemSettings.setVisibility(View.GONE);

        }


        if (!boolOverlay) {

            btnGetOverlary.setEnabled(true);
            btnGetOverlary.setVisibility(View.VISIBLE);
        } else {

            btnGetOverlary.setEnabled(false);
            btnGetOverlary.setVisibility(View.GONE);
        }


        if (!boolAccessibility) {

            btnGetAccessibility.setEnabled(true);
            btnGetAccessibility.setVisibility(View.VISIBLE);
        } else {

            btnGetAccessibility.setEnabled(false);
            btnGetAccessibility.setVisibility(View.GONE);

        }

        // The write-settings grant is not part of this, so the ready dialog can appear without it;
        // the service's touch handler checks that grant itself. The dialog shows on every resume
        // while both are granted, including after returning from the write-settings screen.
        boolean boolStart = boolOverlay & boolAccessibility;

        if (boolStart) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.body_ready);
            // OK only closes the dialog.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).create().show();

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on every resume, including after returning from any of the settings screens.
        checkPermissions();
    }

    /**
     * Walks the running-service list and matches by fully qualified class name; on SDK 26 and
     * later the system returns only the caller's own services here.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //권한 설정 화면에서 돌아왔을 때.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the enabled state changes here; checkPermissions in onResume also updates
        // visibility.
        if (requestCode == ACTION_MANAGE_SystemSettings_PERMISSION_REQUEST_CODE) {

            boolean boolAdmin = checkSystemWriteSettingsPermissions();

            if (!boolAdmin) {

                btnSystemSettings.setEnabled(true);
            } else {

                btnSystemSettings.setEnabled(false);
            }


        } else if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            boolean boolOverlay = checkOverlayPermissions();

            if (!boolOverlay) {

                btnGetOverlary.setEnabled(true);
            } else {

                btnGetOverlary.setEnabled(false);
            }
        } else if (requestCode == ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE) {
            boolean boolAccessibility = checkAccessibilityPermissions();

            if (!boolAccessibility) {

                btnGetAccessibility.setEnabled(true);
            } else {

                btnGetAccessibility.setEnabled(false);
            }

        }


    }

    //-------------------------------------------------------- Over draw permissions ----------------------------------------------------------

    //Over Draw 권한 얻기 확인

    public boolean checkOverlayPermissions() {

        // The runtime overlay check exists from SDK 23; below that the grant comes with install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the application context for the overlay check.
            return Settings.canDrawOverlays(getContext().getApplicationContext());
        }
        // Below SDK 23 the overlay grant comes with install, so the check passes.
        return true;
    } ///Whether or not permissions of the Draw Over Other Apps are been granted

    //Over Draw 권한 요청 준비 (Dialog 띄우기)
    public void setOverlayPermssions() {


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_overlay);
        builder.setMessage(R.string.body_overlay);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The package URI opens this app's own overlay page rather than the full list.
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                permissionIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivityForResult(permissionIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }).create().show();

    }

    //-------------------------------------------------------- Accessibility permissions ----------------------------------------------------------
    public boolean checkAccessibilityPermissions() {

        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only enabled services with FEEDBACK_SPOKEN in their feedback type are returned, so this
        // app's service counts as enabled only if it is declared with that type.
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (int i = 0; i < enabledServices.size(); i++) {
            // Matches by package name, so any service from this app in the list counts.
            if (enabledServices.get(i).getResolveInfo().serviceInfo.packageName.equals(getContext().getPackageName()))
                return true;
        }
        return false;
    } //Check whether or not permissions of the Accessibility is been granted

    public void setAccessibilityPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_accessibility);
        builder.setMessage(R.string.body_accessibility);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the general accessibility screen; there is no per-app page, so the user
                // must find the service there.
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE);
            }
        }).create().show();
    }    //Accessibility 권한설정 Dialog 띄우기


    public boolean checkSystemWriteSettingsPermissions() {
        // canWrite exists from SDK 23; below that the grant comes with install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(getContext());
        }
        return true;
    }  //Check whether or not permissions of the System Write Settings are been granted

    public void setSystemWriteSettingsPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No dialog appears below SDK 23 or when the grant is already held.
            if (!Settings.System.canWrite(getContext())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.title_systemsettings);
                builder.setMessage(R.string.body_systemsettings);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:" + getContext().getPackageName()));
                        goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(goToSettings, ACTION_MANAGE_SystemSettings_PERMISSION_REQUEST_CODE);
                    }
                }).create().show();
            }
        }
    }  //설정 변경용 퍼미션 동적 권한 요청

    //앱 실행 횟수를 증가시켜 저장
    private void onLoadOpenCount() {

        SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is saved, so the first open stores 1; commit writes
        // synchronously before returning.
        intOpenCount = settings.getInt("intOpenCount", 0);

        intOpenCount++; //오픈 카운트 증가

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("intOpenCount", intOpenCount);

        editor.commit();


    }
}
