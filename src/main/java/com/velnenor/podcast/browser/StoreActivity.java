/*
 * Hosts StoreFragment in a container and finishes whenever the data usage setting is off, a check
 * made in onCreate, onResume and onNewIntent. A store page view is tracked on a fresh launch and
 * on every new intent. Each new intent rebuilds the fragment, and the back key goes to the
 * fragment first.
 */
package com.velnenor.podcast.browser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * The Store activity hosts the store fragment.
 * <p>
 * Note: The store is controlled by {@link PodcastSettings#isDataUsageEnabled()} Both
 * onCreate(...) and onResume() finish() the store if the data usage has been
 * disabled.
 */
public class StoreActivity extends Activity {

    private StoreFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before setContentView, so no layout or fragment is created when data usage is
        // off.
        if (!isDataUsageEnabled()) {
            finish();
        } else {
            // Tracked only on a fresh launch, not when the activity is recreated from saved state.
            if (savedInstanceState == null) {
                PodcastTracker.getInstance().trackPageView("store");
            }

            setContentView(R.layout.podcast_store_activity);
            showStoreFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isDataUsageEnabled()) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (!isDataUsageEnabled()) {
            finish();
        } else {
            PodcastTracker.getInstance().trackPageView("store");
            showStoreFragment();
        }
    }

    private void showStoreFragment() {
        FragmentManager fm = getFragmentManager();
        // Both branches make a new fragment: an existing one found by tag is replaced, so the
        // store starts over; otherwise a new one is added.
        mFragment = (StoreFragment) fm.findFragmentByTag("store_fragment");
        if (mFragment == null) {
            mFragment = StoreFragment.newInstance();
            fm.beginTransaction().add(R.id.podcast_store_container, mFragment, "store_fragment")
                    .commit();
        } else {
            mFragment = StoreFragment.newInstance();
            fm.beginTransaction().replace(R.id.podcast_store_container, mFragment, "store_fragment")
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment handles back itself and returns true, the key is consumed and the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null && mFragment.onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isDataUsageEnabled() {
        return new PodcastSettings(this).isDataUsageEnabled();
    }
}
