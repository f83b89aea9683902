/*
 * Checks the apps list that InstalledAppsFragment builds inside MainActivity. Fake packages are
 * installed through the shadow package manager, then the activity is started and fake time is
 * advanced until the loading dialog closes. Rows are then read and checkboxes toggled to verify
 * sorting and the saved selection. The selection is stored as package names under setAppliedApps,
 * the same key AutoClickerServiceTest writes for the service.
 */
package com.obsatia.rotationpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This opens the fragment's own PREFS_NAME, so reads and writes here use the same file the
     * fragment uses.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(InstalledAppsFragment.PREFS_NAME, Context.MODE_PRIVATE);

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies a label without string resources, so the list shows these
        // exact strings.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private ListView showList() {
        install("com.example.zebra", "Zebra", 0);
        install("com.example.apple", "Apple", 0);
        // The FLAG_SYSTEM app checks that system apps are not filtered out of the list.
        install("com.example.settings", "Built-in", ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup the list is still loading, and its progress dialog must be showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Advancing the main looper by one second of fake time lets the load finish and dismiss
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(progress.isShowing());
        return activity.findViewById(R.id.listView);
    }

    private List<String> labels(ListView listView) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with a null convertView, so no recycled view can carry stale
            // text.
            labels.add(((TextView) adapter.getView(i, null, listView).findViewById(R.id.txtView_Title)).getText().toString());
        }
        return labels;
    }

    private CheckBox checkBox(ListView listView, String label) {
        // Rows are found by label rather than by position, since the list may hold packages other
        // than the three installed here.
        int row = labels(listView).indexOf(label);
        return listView.getAdapter().getView(row, null, listView).findViewById(R.id.chk_app);
    }

    @Test
    public void freshInstallListsAppsByLabelAndSavesThePickedOnes() {
        ListView listView = showList();

        List<String> labels = labels(listView);
        assertTrue(labels.contains("Built-in"));
        // Apple listed before Zebra shows the rows are sorted by label, not by install order.
        assertTrue(labels.indexOf("Apple") < labels.indexOf("Zebra"));

        CheckBox zebra = checkBox(listView, "Zebra");
        zebra.setChecked(true);
        assertEquals(Collections.singleton("com.example.zebra"), prefs.getStringSet("setAppliedApps", null));
        zebra.setChecked(false);
        // Unchecking the only picked box leaves an empty set stored rather than a missing key.
        assertTrue(prefs.getStringSet("setAppliedApps", null).isEmpty());
    }

    @Test
    public void savedAppComesUpChecked() {
        // The selection is saved before the activity starts, so the check state must come from
        // loading, not from a click.
        prefs.edit().putStringSet("setAppliedApps", Collections.singleton("com.example.apple")).commit();
        ListView listView = showList();

        assertTrue(checkBox(listView, "Apple").isChecked());
        assertFalse(checkBox(listView, "Zebra").isChecked());
    }
}
