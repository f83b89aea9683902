/*
 * Shows every installed app returned by PackageInformation as a row with icon, label and checkbox,
 * and saves the checked package names as the string set "setAppliedApps" in shared preferences.
 * The accessibility service reads that set to decide where its icon appears. Loading runs on the
 * main thread one second after the view is created, behind a progress dialog that is dismissed
 * once the adapter is set. Each row re-reads the saved set when built, and each checkbox change
 * rewrites the whole set.
 */
package com.obsatia.rotationpie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InstalledAppsFragment extends Fragment {

    /**
     * Filled inside the delayed runnable; the adapter is created after it, so getCount never runs
     * while it is still null.
     */
    private ArrayList<PackageInformation.InfoObject> appsData;
    public static final String PREFS_NAME = "com.obsatia.rotationpie";
    /**
     * Working copy of the saved set, shared by all rows: each getView replaces it with a fresh
     * copy from preferences, and every checkbox listener edits this same field.
     */
    private ArrayList<String> arrAppliedApps;

    Thread mThread;
    CustomAdapter customAdapter;
    private ProgressDialog mProgressDialog;
    private Handler mHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.installedapps_fragment,container,false);

        // Created in onCreateView on the UI thread, so the posted runnable also runs there and may
        // touch views.
        mHandler = new Handler();

        mProgressDialog = ProgressDialog.show(getContext(),"",
                "Loading installed apps",true);

        // Posting with a 1000 ms delay lets onCreateView return first, so the view and progress
        // dialog can be drawn before the app scan runs on the same thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                arrAppliedApps = new ArrayList<String>();

                PackageInformation packageInfo = new PackageInformation(getContext());

                // Each returned entry supplies the pname, appname and icon used by the rows.
                appsData = packageInfo.getInstalledApps(true);

                ListView lv = view.findViewById(R.id.listView);

                customAdapter = new CustomAdapter();
                lv.setAdapter(customAdapter);

                // The dismiss is checked and wrapped, so a dialog that is already closed or
                // detached causes only a printed stack trace.
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
        },1000);



        return view;
    }



    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appsData.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from appsData by position, so no item object or id is
            // supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            // Each call builds a new row, so the checkbox starts unchecked and gets its own
            // listener.
            View v = getLayoutInflater().inflate(R.layout.customlayout,null);
            ImageView imgView_icon = v.findViewById(R.id.imgView_icon);
            TextView txtView_Title = v.findViewById(R.id.txtView_Title);

            final CheckBox chkApp = v.findViewById(R.id.chk_app);


            final SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();

            // Re-read for every row so it reflects what other rows have already saved.
            final Set<String> strData = settings.getStringSet("setAppliedApps",new HashSet<String>());
            arrAppliedApps = new ArrayList<String>(strData);

            final String pName = appsData.get(position).pname;

            // Checked before the listener is attached, so restoring the saved state does not
            // trigger a save.
            if(arrAppliedApps.contains(pName)) chkApp.setChecked(true);

            chkApp.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                int intIdx=position;
                String pName = appsData.get(intIdx).pname;
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if(b){ //체크박스를 선택하면
                        if(arrAppliedApps!=null&&!arrAppliedApps.contains(pName)) {
                            arrAppliedApps.add(pName);
                        }
                    }
                    else { //체크박스를 선택하지 않을 때,
                        if(arrAppliedApps!=null &&arrAppliedApps.contains(pName)){
                            arrAppliedApps.remove(pName);
                        }
                    }

                    // A new set is written instead of the one getStringSet returned; commit writes
                    // synchronously, so the service sees the change on its next event.
                    Set<String> apps = new HashSet<String>();
                    apps.addAll(arrAppliedApps);
                    editor.putStringSet("setAppliedApps",apps);
                    editor.commit();


                }
            });


                    // Icon and label come from the same position as the package name above.
                    imgView_icon.setImageDrawable(appsData.get(position).icon);
                    txtView_Title.setText((appsData.get(position).appname));


            return v;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
