/*
 * Sets the activity_main layout, which attaches both fragments; all behavior on this screen comes
 * from those fragments, not from this class.
 */
package com.obsatia.rotationpie;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity: shows MainFragment (permission buttons and ad banner) above
 * InstalledAppsFragment (the apps list).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
