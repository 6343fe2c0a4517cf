/*
 * Runs the podcast library screen. It hosts a channels fragment, store and settings menu entries,
 * and a one-time tips bubble aligned to the store button. It also handles first-run data-usage and
 * auto-download dialogs, feed subscription from intent extras, and OPML import. A bitmap cache
 * outlives pause and resume: it is handed to BitmapManager on each resume and released on each
 * pause. The update-service bridge lives from onCreate to onDestroy. OPML import waits for that
 * bridge to connect, then an importer binds ObserverService, shows a confirmation dialog, and
 * either starts ImportToastService or hands the files back to the observer service.
 */
package com.velnenor.podcast.browser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.bitmapmanager.BitmapManager;
import com.velnenor.podcast.bitmapmanager.LruBitmapCache;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.opml.FindResult;
import com.velnenor.podcast.opml.ImportConfirmDialog;
import com.velnenor.podcast.opml.ObserverService;
import com.velnenor.podcast.opml.OpmlFile;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.settings.SettingsActivity;
import com.velnenor.podcast.settings.dialog.AutoDownloadDialog;
import com.velnenor.podcast.settings.dialog.DataUsageDialog;
import com.velnenor.podcast.tracker.PodcastTracker;
import com.velnenor.podcast.utils.SystemResources;

import java.io.File;
import java.util.ArrayList;

/**
 * Main Activity of Podcast.
 */
public class BrowserActivity extends Activity {

    /**
     * The product is 18 × 1024 × 1024 = 18,874,368, passed to LruBitmapCache as its size when the
     * cache is built in onCreate.
     */
    private static final int BITMAP_CACHE_SIZE = 1024 * 1024 * 18;

    /**
     * Non-null only between openBitmapManager and closeBitmapManager, so it doubles as the
     * "already open" flag that makes each call run once per resume or pause.
     */
    private BitmapManager mBitmapManager;
    /**
     * Built once in onCreate and handed to BitmapManager on every resume, so cached bitmaps
     * survive pause and resume within one activity instance; dropped in onDestroy.
     */
    private LruBitmapCache mBitmapCache;
    /**
     * Created in onCreate and released in onDestroy; the OPML code uses it both to wait for the
     * service connection and to receive the import-completed callback.
     */
    private UpdateServiceBridge mServiceBridge;
    /**
     * Single route through which the menu starts StoreActivity and SettingsActivity.
     */
    private ActivityStarter mStarter;

    // OPML import state
    private OpmlImporterFactory.OpmlImporter mOpmlImporter;
    /**
     * True once the user has answered the import dialog; written to the saved state so that a
     * recreated activity passes it to startOpmlImporter and no second importer is started.
     */
    private boolean mOpmlImportConfirmed;

    // tips view's position
    private int mStoreViewXPos;
    /**
     * Null means the tips are not attached yet; prepareTips tests this to attach only once, and
     * hideTips resets it with mStoreViewXPos so a later attach would compute the position again.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If screen was rotated, the landing page should not be tracked.
        if (savedInstanceState == null) {
            PodcastTracker.getInstance().trackPageView("library_channels");
        }

        setContentView(R.layout.podcast_browser_activity);
        // Must follow setContentView, because it looks up the container view whose top padding it
        // extends.
        setPaddingForStatusBar();

        mBitmapCache = new LruBitmapCache(BITMAP_CACHE_SIZE);

        // Start Podcast Service
        startService(new Intent(this, PodcastUpdateService.class));
        // Start Service Bridge
        mServiceBridge = new UpdateServiceBridge(this);
        // Start Activity Starter
        mStarter = new ActivityStarter();

        // A true result means the data-usage dialog is showing (new or restored); subscription and
        // the auto-download dialog are then left to its listener. Enabling the tracker happens
        // only on this branch.
        if (!displayDataUsageDialog()) {
            PodcastSettings settings = new PodcastSettings(this);
            PodcastTracker.getInstance().enableTracker(getApplicationContext(),
                    settings.isDataUsageEnabled());
            displayInitSettingDialog();
            doSubscribeUri(getIntent().getStringExtra("com.velnenor.podcast.extra.SUBSCRIBE_URI"));
        }
        // The OPML flow runs only when data usage is enabled. After recreation the confirmed flag
        // and file path come from the saved bundle instead of the intent.
        if (new PodcastSettings(getApplicationContext()).isDataUsageEnabled()) {
            if (savedInstanceState == null) {
                // Fresh start: not yet confirmed, and the path comes from the intent. A null path
                // makes the factory build a BundleOpmlImporter, which asks the observer service to
                // find files.
                startOpmlImporter(this, false,
                        getIntent().getStringExtra("com.velnenor.podcast.extra.IMPORT_FILE_PATH"));
            } else {
                // On recreation with a saved confirmed flag of true, startOpmlImporter only stores
                // the flag and returns, so the dialog the user already answered is not offered
                // again.
                startOpmlImporter(this,
                        savedInstanceState.getBoolean(
                                OpmlImporterFactory.TAG_IMPORT_OPML_CONFIRMED),
                        savedInstanceState.getString(
                                OpmlImporterFactory.TAG_IMPORT_OPML_FILE_PATH)
                );
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Track the page when it was called from intent.
        PodcastTracker.getInstance().trackPageView("library_channels");

        // The new intent must be set before the fragment is rebuilt, because initChannel,
        // displayInitSettingDialog and the data-usage dialog's listener read getIntent().
        setIntent(intent);
        // Removing the existing channels fragment makes showChannelsFragment create a new one with
        // the new initial channel. "channels_fragment" names the episodes transaction on the back
        // stack and tags the channels fragment, which is added without a back stack entry.
        FragmentManager fm = getFragmentManager();
        fm.popBackStackImmediate("channels_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().remove(fm.findFragmentByTag("channels_fragment")).commit();
        // Forces the pop and the removal to finish now. Without this, showChannelsFragment would
        // still find the old fragment by tag and would not build a new one for the new intent.
        fm.executePendingTransactions();
        showChannelsFragment();
        displayInitSettingDialog();
        // The new intent's subscription and OPML file are handed on as onCreate does. While the
        // data-usage dialog shows, its listener subscribes.
        PodcastSettings settings = new PodcastSettings(this);
        if (!settings.getShowDataUsage()) {
            doSubscribeUri(intent.getStringExtra("com.velnenor.podcast.extra.SUBSCRIBE_URI"));
        }
        String opmlPath = intent.getStringExtra("com.velnenor.podcast.extra.IMPORT_FILE_PATH");
        // Unlike onCreate, an importer is started here only when the new intent carries a path. A
        // null path starts no background file search.
        if (opmlPath != null && settings.isDataUsageEnabled()) {
            startOpmlImporter(this, false, opmlPath);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_browser, menu);
        PodcastSettings settings = new PodcastSettings(this);
        boolean dataEnabled = settings.isDataUsageEnabled();

        // Store and refresh need network data, so they are disabled and greyed when data usage is
        // off. The menu is rebuilt on every resume and after the data-usage answer, so this picks
        // up the current setting.
        setMenuItemEnabled(menu.findItem(R.id.podcast_action_store), dataEnabled);
        setMenuItemEnabled(menu.findItem(R.id.podcast_action_refresh), dataEnabled);

        // Show the tips view if needed
        showTipsIfNecessary();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.podcast_action_store:
                // Opening the store counts as having seen the tip: hideTips also stores showTips =
                // false.
                hideTips();
                Intent intent = new Intent(this, StoreActivity.class);
                // Brings an existing StoreActivity to the front instead of stacking another one on
                // the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mStarter.startActivity(this, intent);
                break;
            case R.id.podcast_action_settings:
                mStarter.startActivity(this, new Intent(this, SettingsActivity.class));
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Adds a fragment only when none carries the tag, so repeated onResume calls and fragments
     * restored after rotation keep a single instance. The initial channel is applied only to a
     * newly built fragment.
     */
    private void showChannelsFragment() {
        FragmentManager fm = getFragmentManager();
        ChannelsFragment fragment =
                (ChannelsFragment) fm.findFragmentByTag("channels_fragment");

        if (fragment == null) {
            fragment = ChannelsFragment.newInstance();
            initChannel(fragment);
            fm.beginTransaction()
                    .add(R.id.podcast_main_container, fragment, "channels_fragment")
                    .commit();
        }
    }

    /**
     * Applies the intent's data URI first, then the integer ID extra. The default of -1 marks "no
     * ID", while 0 is accepted. When both are present, the ID is applied second.
     */
    private void initChannel(ChannelsFragment fragment) {
        Uri playlistUri = getIntent().getData();
        if (playlistUri != null) {
            fragment.setInitialChannel(playlistUri.toString());
        }
        int channelId = getIntent().getIntExtra("com.velnenor.podcast.extra.ID", -1);
        if (channelId >= 0) {
            fragment.setInitialChannel(channelId);
        }
    }

    /**
     * BitmapManagerを開き、Bitmapキャッシュを共有する。.
     */
    private void openBitmapManager() {
        if (mBitmapManager == null) {
            mBitmapManager = BitmapManager.getInstance();
            // The activity's own cache is passed in, so bitmaps decoded before a pause are still
            // available after the next resume.
            mBitmapManager.open(this, mBitmapCache);
        }
    }

    private void closeBitmapManager() {
        if (mBitmapManager != null) {
            BitmapManager.getInstance().close();
            // Resetting the field lets the next onResume open the manager again.
            mBitmapManager = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openBitmapManager();
        // The channels fragment is first added here rather than in onCreate. A fragment that
        // already exists, such as one restored or kept across a resume, is left alone.
        showChannelsFragment();
        invalidateOptionsMenu();
        // Marks the importer stable. onPause sets it back to unstable, so a search result that
        // arrives while paused unbinds the observer, and a new confirmation dialog is not shown.
        setActivityStatus(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeBitmapManager();
        setActivityStatus(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports both sort-order settings once per activity destruction, each with value 0.
        trackSortOrder();
        mBitmapCache = null;
        if (mServiceBridge != null) {
            mServiceBridge.release();
        }
        if (mOpmlImporter != null) {
            // Unbinds ObserverService if it is bound, so the destroyed activity holds no
            // connection.
            mOpmlImporter.stopObserver();
            mOpmlImporter = null;
        }
    }

    /**
     * Returns the bridge created in onCreate.
     */
    UpdateServiceBridge getServiceBridge() {
        return mServiceBridge;
    }

    /**
     * Returns false at once when the dialog is no longer wanted. Otherwise, a dialog restored
     * under the tag after rotation is reused and gets this instance's listener, because the
     * listener is set in code, not saved with the fragment.
     */
    private boolean displayDataUsageDialog() {
        final PodcastSettings setting = new PodcastSettings(this);
        if (!setting.getShowDataUsage()) {
            return false;
        }

        DataUsageDialog.OnSelectListener listener = new DataUsageDialog.OnSelectListener() {

            @Override
            public void onResult(boolean result) {
                // The flag is cleared whatever the answer, so the dialog appears only once. A
                // subscription is sent only on acceptance, and the menu is rebuilt so store and
                // refresh reflect the choice.
                setting.setShowDataUsage(false);
                if (result) {
                    doSubscribeUri(
                            getIntent().getStringExtra("com.velnenor.podcast.extra.SUBSCRIBE_URI")
                    );
                }
                displayInitSettingDialog();
                invalidateOptionsMenu();
            }
        };

        if (getFragmentManager().findFragmentByTag("data_usage_dialog") != null) {
            DataUsageDialog dialog
                    = (DataUsageDialog) getFragmentManager().findFragmentByTag("data_usage_dialog");
            dialog.setListener(listener);
        } else {
            DataUsageDialog dialog = DataUsageDialog
                    .newInstance(R.string.podcast_note_setting_later_txt);
            dialog.show(getFragmentManager(), "data_usage_dialog");
            dialog.setListener(listener);
        }
        return true;
    }

    /**
     * Shows the auto-download dialog only when all four conditions hold: the intent's INIT_SETTING
     * extra is true, no such dialog is already tagged (after rotation or a new intent), the
     * settings still need initial auto-download setup, and data usage is enabled.
     */
    private void displayInitSettingDialog() {
        boolean shown = getIntent().getBooleanExtra("com.velnenor.podcast.extra.INIT_SETTING", false);
        if (shown && getFragmentManager().findFragmentByTag("auto_download_dialog") == null) {
            final PodcastSettings setting = new PodcastSettings(this);

            if (setting.initAutoDownloadeRequired() && setting.isDataUsageEnabled()) {
                AutoDownloadDialog dialog = AutoDownloadDialog.newInstance();
                dialog.show(getFragmentManager(), "auto_download_dialog");
            }
        }
    }

    private void showTipsIfNecessary() {
        View tipsView = findViewById(R.id.podcast_tap_add_potcasts);
        if (tipsView != null) {
            PodcastSettings settings = new PodcastSettings(this);
            // The tip is shown until it is closed or the store is opened, both of which go through
            // hideTips.
            if (settings.getShowTips()) {
                prepareTips(tipsView, findViewById(R.id.podcast_action_store));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a live importer can report its confirmed state and path. A BundleOpmlImporter
        // reports a null path, so after recreation the factory again builds a bundle importer,
        // while a SingleOpmlImporter saves its file path.
        if (mOpmlImporter != null) {
            mOpmlImportConfirmed = mOpmlImporter.getImportConfirmed();
            outState.putString(
                    OpmlImporterFactory.TAG_IMPORT_OPML_FILE_PATH,
                    mOpmlImporter.getInstanceStateString()
            );
        }
        // Always written, so a recreated activity reads false rather than a missing key when no
        // import was answered.
        outState.putBoolean(
                OpmlImporterFactory.TAG_IMPORT_OPML_CONFIRMED,
                mOpmlImportConfirmed
        );
    }

    private void hideTips() {
        View tipsView = findViewById(R.id.podcast_tap_add_potcasts);
        // Acts only while the tips are visible, so a second call (close button, then store) does
        // nothing.
        if (tipsView != null && tipsView.getVisibility() == View.VISIBLE) {
            PodcastSettings settings = new PodcastSettings(this);
            settings.setShowTips(false);
            tipsView.setVisibility(View.GONE);
            View storeView = findViewById(R.id.podcast_action_store);
            storeView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
            mStoreViewXPos = 0;
        }
    }

    private void doSubscribeUri(String stringExtra) {
        // Null or empty extras are ignored, and so is any URI while data usage is off. Otherwise a
        // toast is shown and the URI goes to PodcastUpdateService as the data of a SUBSCRIBE_FEED
        // intent.
        if (!TextUtils.isEmpty(stringExtra)) {
            PodcastSettings podcastSettings = new PodcastSettings(this);
            boolean isDataUsageAccepted = podcastSettings.isDataUsageEnabled();
            if (isDataUsageAccepted) {
                Toast.makeText(this, R.string.podcast_toast_subscription_txt,
                        Toast.LENGTH_LONG).show();
                Intent subscribeIntent = new Intent("com.velnenor.podcast.action.SUBSCRIBE_FEED",
                        Uri.parse(stringExtra),
                        this,
                        PodcastUpdateService.class);
                startService(subscribeIntent);
            }
        }
    }

    private void trackSortOrder() {
        PodcastSettings settings = new PodcastSettings(this);
        PodcastTracker tracker = PodcastTracker.getInstance();
        // Both events use category "setting_value"; the label is each sort order's value string
        // from toValue.
        tracker.trackEvent(
                "setting_value",
                "sort_channels",
                settings.getChannelSortOrder().toValue(this),
                0L);
        tracker.trackEvent(
                "setting_value",
                "sort_episodes",
                settings.getEpisodeSortOrder().toValue(this),
                0L);
    }

    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
            if (item.getIcon() != null && !enabled) {
                // mutate gives this item its own drawable state, so the grey SRC_IN filter does
                // not spread to other users of the same icon resource.
                Drawable drawable = item.getIcon().mutate();
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                item.setIcon(drawable);
            }
        }
    }

    private void prepareTips(View tipsView, View viewStore) {
        // Attaches once, while no listener is held. Position is recomputed on every layout of the
        // store button, because its screen x is only known after layout. The tips become visible
        // only after the listener is in place.
        if (viewStore != null && mOnLayoutChangeListener == null) {
            // Add listener to store's option button position.
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // tipsView is captured from the enclosing call, so each layout change realigns
                    // the same tips view.
                    adjustTipsPosition(v, tipsView);
                }
            };
            viewStore.addOnLayoutChangeListener(mOnLayoutChangeListener);

            // Add Listener to close button.
            View tipsClose = tipsView.findViewById(R.id.podcast_tap_add_potcasts_close);
            if (tipsClose != null) {
                tipsClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        hideTips();
                    }
                });
            }

            // Show tips
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Centres the tips under the store button. For example, with the store at x 960 and 96 wide,
     * and tips 400 wide, x = 960 + 48 − 200 = 808. On a 1080-pixel display the right edge would
     * reach 1208, an overflow of 128.
     */
    private void adjustTipsPosition(View viewStore, View tipsView) {
        int[] loc = new int[2];
        viewStore.getLocationOnScreen(loc);
        // Work is done only when the store button's screen x differs from the last value seen, so
        // layouts that do not move it cost nothing.
        if (mStoreViewXPos != loc[0]) {
            mStoreViewXPos = loc[0];
            int tipsViewWidth = tipsView.getMeasuredWidth();
            int tipsXPostion =
                    mStoreViewXPos + (viewStore.getMeasuredWidth() / 2) - (tipsViewWidth / 2);
            boolean isMirror = isMirror(viewStore.getContext());
            int remainWidth;

            if (isMirror) {
                // In RTL the overflow is how far the centred tips would start left of 0. For
                // instance, store x 0, store width 96 and tips width 400 give x = −152, so the
                // overflow is 152.
                remainWidth = tipsXPostion >= 0 ? 0 : Math.abs(tipsXPostion);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                // In LTR the overflow is how far the right edge passes the display width. A zero
                // or negative value means the tips fit and keep their centred x.
                remainWidth = (tipsXPostion + tipsViewWidth) - dm.widthPixels;
            }

            // Adjust the width of the tips view
            if (remainWidth > 0) {
                if (isMirror) {
                    // In RTL, keep the tips view at the left edge after the next layout
                    tipsXPostion = 0;
                    View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (v.getX() != 0) {
                                v.setX(0);
                            }
                            // Removing itself makes this a one-shot correction for the layout that
                            // follows the width change.
                            v.removeOnLayoutChangeListener(this);
                        }
                    };
                    tipsView.addOnLayoutChangeListener(onLayoutChangeListener);
                } else {
                    // From the LTR example: 808 + 128 = 936 with width 144, so the right edge
                    // lands exactly at 1080.
                    tipsXPostion += remainWidth;
                }
                // Shrinking by twice the overflow while shifting by it once keeps the tips' centre
                // over the button's centre. LTR: 808 + 200 = 1008 and 936 + 72 = 1008. RTL: −152 +
                // 200 = 48 and 0 + 48 = 48.
                tipsView.getLayoutParams().width = tipsViewWidth - (remainWidth * 2);
            }
            tipsView.setX(tipsXPostion);
            // Needed so the changed layout width takes effect; setX alone does not remeasure.
            tipsView.requestLayout();
        }
    }

    private boolean isMirror(Context context) {
        // Tests the RTL layout-direction bit of the current configuration's screenLayout.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) != 0;
    }

    private void setPaddingForStatusBar() {
        if (SystemResources.isTranslucentNavigationBar(this)) {
            View v = findViewById(R.id.podcast_browser_container);
            // Adds the status bar height to the existing top padding and keeps start, end and
            // bottom as they are, so content begins below the bar.
            v.setPaddingRelative(v.getPaddingStart(),
                    v.getPaddingTop() + SystemResources.getStatusBarHeight(getResources()),
                    v.getPaddingEnd(),
                    v.getPaddingBottom());
        }
    }

    /**
     * true means paused (called from onPause), false means resumed (from onResume).
     */
    private void setActivityStatus(boolean status) {
        if (mOpmlImporter != null) {
            mOpmlImporter.updateActivityStatus(status);
        }
    }

    private void startOpmlImporter(final Context context,
            final boolean importConfirmed, final String instanceStateString) {
        // A confirmed import is only remembered, so it can be saved again. Without a bridge
        // nothing can be waited on, so the call also just returns.
        if (mServiceBridge == null || importConfirmed) {
            mOpmlImportConfirmed = importConfirmed;
            return;
        }

        // A saved path lets a single-file import resume even offline. A fresh search needs
        // connectivity.
        if (ConnectivityChecker.isConnected(context) ||
                instanceStateString != null) {
            mServiceBridge.setServiceConnectListener(new UpdateServiceBridge.IServiceConnectListener() {

                @Override
                public void onServiceConnected() {
                    // Clearing the listener first makes this callback run once per
                    // startOpmlImporter call.
                    mServiceBridge.setServiceConnectListener(null);

                    // When the update service is already importing, no importer is created, so no
                    // second confirmation is offered.
                    if (mServiceBridge.isImporting()) {
                        Logger.d("startOpmlImporter() opml importing status..");
                        return;
                    }

                    try {
                        mOpmlImporter = new OpmlImporterFactory()
                                .getOpmlImporter(context, instanceStateString);
                        mOpmlImporter.startObserver();
                    } catch (IllegalArgumentException e) {
                        // The factory throws for a null context or a saved file that no longer
                        // exists. The message is logged and mOpmlImporter stays as it was.
                        Logger.e(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Builds the importer that fits the saved state and the confirmation-dialog listener that
     * drives it. Its constants are the keys used in the saved-instance bundle.
     */
    private class OpmlImporterFactory {

        // Confirmed dialog instance state tags
        static final String TAG_IMPORT_OPML_CONFIRMED = "import_opml_confirmed";
        /**
         * Key for the path from getInstanceStateString, which is null for bundle imports.
         */
        static final String TAG_IMPORT_OPML_FILE_PATH = "import_opml_file_path";

        /**
         * Each answer ends the importer's run: confirmed is set and the observer unbound. YES
         * while offline shows a toast instead of importing. NEVER passes the files to the bound
         * observer service before the unbind. DISMISS only records the event, and any other value
         * tracks a null action.
         */
        private ImportConfirmDialog.OnClickListener createImportConfirmListener(
                final OpmlImporter importer) {

            return new ImportConfirmDialog.OnClickListener() {

                @Override
                public void onClick(ImportConfirmDialog.CLICKED clicked) {
                    Logger.d(this.getClass().getName() + " onClick() " + clicked.name());
                    String action = null;
                    switch (clicked) {
                        case YES:
                            action = "do";
                            if (!ConnectivityChecker.isConnected(importer.mContext)) {
                                Toast.makeText(importer.mContext,
                                        R.string.podcast_notification_2nd_network_unavailable_txt,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            importer.startImport();
                            break;
                        case NEVER:
                            action = "never";
                            importer.insertFiles();
                            break;
                        case DISMISS:
                            action = "dismiss";
                            break;
                        default:
                            break;
                    }
                    PodcastTracker.getInstance().trackEvent(
                            "action",
                            "import_dialog_action",
                            action,
                            0L);

                    importer.setImportConfirmed(true);
                    importer.stopObserver();
                }
            };
        }

        /**
         * A null or empty string gives a BundleOpmlImporter. Otherwise the string is parsed as a
         * URI and only its path is used; for "/a/b.opml" that path is the same. The file must
         * exist, and it is wrapped with its last-modified time as text.
         */
        private OpmlImporter getOpmlImporter(final Context context,
                final String instanceStateString) {
            if (context == null) {
                throw new IllegalArgumentException("Invalid argument");
            }

            OpmlImporter importer;

            if (instanceStateString == null || instanceStateString.isEmpty()) {
                importer = new BundleOpmlImporter(context);
            } else {
                Uri uri = Uri.parse(instanceStateString);
                File f = new File(uri.getPath());

                if (!f.exists()) {
                    throw new IllegalArgumentException("Invalid argument");
                }

                importer = new SingleOpmlImporter(
                        context, new OpmlFile(f.getPath(), String.valueOf(f.lastModified())));
            }
            return importer;
        }

        /**
         * opmlファイルをインポートするクラス
         * .
         */
        abstract class OpmlImporter {

            /**
             * The activity context passed through the factory, used to bind and unbind
             * ObserverService and to show toasts.
             */
            Context mContext;
            ObserverService mObserverService;
            /**
             * Set only by the connection callbacks. stopObserver unbinds only while this is true.
             */
            boolean mBoundToObserverService;
            boolean mImportConfirmed;
            /**
             * Mirrors the activity's paused state through updateActivityStatus.
             */
            boolean mActivityUnstable;

            /**
             * Candidate files for the dialog and the import. A single importer adds its one file
             * in the constructor; a bundle importer replaces the list with the service's find
             * result.
             */
            ArrayList<OpmlFile> mOpmlFiles = new ArrayList<OpmlFile>();

            /**
             * ファイル監視サービスに接続するための接続情報.
             */
            public ServiceConnection mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the flag keeps stopObserver from unbinding a connection the system
                    // already dropped.
                    mObserverService = null;
                    mBoundToObserverService = false;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // ObserverService returns a LocalBinder, which gives direct access to the
                    // service object that insertFiles calls.
                    ObserverService.LocalBinder binder = (ObserverService.LocalBinder) service;
                    mObserverService = binder.getService();
                    mBoundToObserverService = true;
                }
            };

            public OpmlImporter(Context context) {
                mContext = context;
            }

            /**
             * ファイル監視サービスに接続してファイルの監視を開始.
             */
            abstract void startObserver();

            /**
             * ファイル監視サービスへの接続を解除.
             */
            void stopObserver() {
                if (mBoundToObserverService) {
                    // After unbinding, the connection is dropped and the flag cleared, so repeated
                    // calls do nothing; each later import gets a new importer from
                    // startOpmlImporter.
                    mContext.unbindService(mServiceConnection);
                    mServiceConnection = null;
                    mBoundToObserverService = false;
                }
            }

            /**
             * What onSaveInstanceState stores under the file-path key, and what the factory later
             * uses to pick the importer type.
             */
            abstract String getInstanceStateString();

            public void updateActivityStatus(boolean status) {
                mActivityUnstable = status;
            }

            protected boolean isActivityUnstable() {
                return mActivityUnstable;
            }

            /**
             * flag for confirmed.
             * @param confirmed flag
             */
            public void setImportConfirmed(boolean confirmed) {
                mImportConfirmed = confirmed;
            }

            protected boolean getImportConfirmed() {
                // Read by onSaveInstanceState, so an answered dialog stays answered after
                // recreation.
                return mImportConfirmed;
            }

            /**
             * Show confirm dialog.
             */
            private void buildConfirmationDialog() {
                try {
                    // No files to offer means nothing to confirm, so the observer is released at
                    // once.
                    if (mOpmlFiles.isEmpty()) {
                        stopObserver();
                    } else {
                        ImportConfirmDialog.OnClickListener listener =
                                createImportConfirmListener(this);
                        ImportConfirmDialog opmlImportDialog =
                                (ImportConfirmDialog) getFragmentManager()
                                        .findFragmentByTag("OpmlImportConfirmDialog");

                        // A dialog restored under the tag only gets the new listener. A new dialog
                        // is shown only while the activity is resumed; while paused it is created
                        // but not shown.
                        if (opmlImportDialog == null) {
                            opmlImportDialog = ImportConfirmDialog.newInstance();
                            opmlImportDialog.setListener(listener);

                            if (!mActivityUnstable) {
                                opmlImportDialog.show(getFragmentManager(),
                                        "OpmlImportConfirmDialog");
                            }
                        } else {
                            opmlImportDialog.setListener(listener);
                        }
                    }
                } catch (NullPointerException e) {
                    // A null reference anywhere in building the dialog ends this run: logged, then
                    // unbound.
                    Logger.e(e.getMessage());
                    stopObserver();
                }
            }

            /**
             * Confirmed import.
             */
            private void startImport() {
                try {
                    // The completion callback only clears itself, so the bridge holds no listener
                    // after the import.
                    mServiceBridge.setImportListener(new UpdateServiceBridge.IImportListener() {

                        @Override
                        public void onImportCompleted(boolean result) {
                            mServiceBridge.setImportListener(null);
                        }
                    });

                    Intent intent = new Intent(BrowserActivity.this, ImportToastService.class);
                    // The whole candidate list goes to ImportToastService as a parcelable extra,
                    // so the service works from its own copy of the list contents.
                    intent.putParcelableArrayListExtra("opml_list", mOpmlFiles);
                    startService(intent);
                } catch (IllegalArgumentException e) {
                    Logger.e(e.getMessage());
                }
            }

            /**
             * Never show dialog.
             */
            private void insertFiles() {
                // Relies on the observer service being bound; the NEVER branch calls this before
                // stopObserver unbinds it.
                mObserverService.insertFiles(mOpmlFiles);
            }
        }

        /**
         * ファイルのimportを一つだけ行うクラス
         * .
         */
        class SingleOpmlImporter extends OpmlImporter {

            /**
             * The list holds exactly this one file, which getInstanceStateString returns at index
             * 0.
             */
            SingleOpmlImporter(Context context, OpmlFile file) {
                super(context);
                mOpmlFiles.add(file);
                Logger.d("SingleOpmlImporter.");
            }

            @Override
            public void startObserver() {
                Intent intent = new Intent(mContext, ObserverService.class);
                PodcastTracker.getInstance().trackEvent(
                        "action",
                        "import_dialog_show",
                        "manual",
                        0L);
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                // The file is already known, so the dialog is built right after binding, without
                // waiting for the connection callback.
                super.buildConfirmationDialog();
            }

            @Override
            public String getInstanceStateString() {
                return mOpmlFiles.get(0).getPath();
            }

        }

        /**
         * ファイルの取り込み判定を行うクラス
         * .
         */
        class BundleOpmlImporter extends OpmlImporter {

            BundleOpmlImporter(Context context) {
                super(context);
                Logger.d("BundleOpmlImporter.");
            }

            @Override
            public void startObserver() {
                Intent intent = new Intent(mContext, ObserverService.class);
                // The receiver travels in the bind intent so ObserverService can report its
                // search. A Handler built without a looper uses the calling thread's looper, so
                // results are delivered on that thread.
                intent.putExtra("extra_opml_result_receiver",
                        new OpmlResultReceiver(mContext, new Handler()));
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public String getInstanceStateString() {
                // Nothing is saved for a search, so recreation starts a fresh search.
                return null;
            }

            /**
             * ファイルを監視するサービスの結果受信クラス
             * .
             */
            class OpmlResultReceiver extends ResultReceiver {

                public OpmlResultReceiver(Context context, Handler handler) {
                    super(handler);
                }

                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // Results that arrive while paused are dropped and the observer unbound; the
                    // dialog is not built.
                    if (isActivityUnstable()) {
                        Logger.e(this.getClass().getName() + " Status is unstable!");
                        stopObserver();
                    } else {
                        // The result code is read as an ordinal of FindResult.STATUS, e.g. 0 is
                        // its first constant.
                        FindResult.STATUS status = FindResult.STATUS.values()[resultCode];
                        Logger.d(this.getClass().getName() + " onReceiveResult() " + status.name());

                        if (status == FindResult.STATUS.SUCCEED) {
                            FindResult findResult = (FindResult) resultData.getParcelable("extra_opml_find_result");
                            // Replaces the list instead of adding to it, so only the files from
                            // this result are offered.
                            mOpmlFiles = findResult.getFiles();
                            PodcastTracker.getInstance().trackEvent(
                                    "action",
                                    "import_dialog_show",
                                    "auto",
                                    0L);
                            ((OpmlImporter) BundleOpmlImporter.this).buildConfirmationDialog();
                        } else {
                            BundleOpmlImporter.this.stopObserver();
                        }
                    }
                }
            }
        }
    }

    /**
     * 複数のActivityを起動する際用のヘルパーメソッド.
     */
    static class ActivityStarter {

        /**
         * Activityを起動する.
         * @param activity 呼び出し元Activity
         * @param intent 実際に起動するActivity
         */
        public void startActivity(Activity activity, Intent intent) {
            // Starts the given intent from the passed activity.
            activity.startActivity(intent);
        }
    }
}
