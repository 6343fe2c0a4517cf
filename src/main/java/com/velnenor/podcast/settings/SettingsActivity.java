package com.velnenor.podcast.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * The Settings activity hosts the settings fragment. Up goes back to the browser, the parent
 * named in the manifest.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
