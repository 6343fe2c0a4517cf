/*
 * Shows the subscribed channels in a grid fed by a CursorLoader through ChannelGridAdapter, and
 * opens an episode list for a tapped channel. In dual mode the list goes beside the grid;
 * otherwise it replaces the grid and adds a back-stack entry. The nested ContentUpdater receives
 * the loader callbacks: it swaps cursors into the adapter, toggles the loading and empty views,
 * and after a non-empty load posts a step that opens the channel given to setInitialChannel.
 * Refresh state comes from the host's UpdateServiceBridge, with this fragment registered as its
 * listener from onViewCreated until onDestroyView. Each change invalidates the options menu, and
 * onPrepareOptionsMenu then swaps the refresh item for one spun by a shared ValueAnimator.
 */
package com.velnenor.podcast.browser;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.dialog.SortDialog;
import com.velnenor.podcast.browser.dialog.UnsubscribeDialog;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;
import com.velnenor.podcast.utils.SystemResources;

/**
 * Provides a list of all channels from provider (grid mode).
 */
public class ChannelsFragment extends Fragment implements AdapterView.OnItemClickListener,
        UpdateServiceBridge.IListener {

    /**
     * Used as the back-stack name when an episode list replaces this fragment in single-pane mode.
     */
    static final String TAG = "channels_fragment";

    /**
     * Loader id shared by initLoader and restartLoader, so a new sort order replaces the running
     * loader instead of adding a second one.
     */
    private static final int ID_CONTENT = 0;

    /**
     * Set only when the host is a BrowserActivity and cleared in onDetach; while it is null, no
     * service bridge can be obtained.
     */
    private BrowserActivity mActivity;
    private ChannelGridAdapter mAdapter;

    /**
     * Taken from the activity in onCreateView. It stays null under any other host, and then
     * refresh actions do nothing and the menu always shows the idle refresh item.
     */
    private UpdateServiceBridge mServiceBridge;

    /**
     * Variables related to the rotation animation of Action Bar refresh
     * button
     */
    private ValueAnimator mAnimator = null;

    /**
     * Channel to open once the first load finishes; -1 and a null URI mean none. The URI is tried
     * before the id, and both are cleared after a match.
     */
    private int mInitialChannelId = -1;
    private String mInitialChannelUri;

    /**
     * Create new instance of ChannelsFragment
     *
     * @return Returns a new instance of ChannelsFragment.
     */
    public static ChannelsFragment newInstance() {
        return new ChannelsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BrowserActivity) {
            mActivity = (BrowserActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The layout is inflated without a parent, which is why the lint warning is suppressed. The
     * bridge is fetched here, before onViewCreated registers this fragment as its listener.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (null == mServiceBridge && null != mActivity) {
            mServiceBridge = mActivity.getServiceBridge();
        }

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.podcast_app_name_txt);
        }

        View root = inflater.inflate(R.layout.podcast_channels_fragment, null);
        // The grid, the loading view and the empty view each get the same bottom inset, so none of
        // them sits under a translucent navigation bar.
        setPaddingForNavigationBar(root.findViewById(R.id.podcast_grid));
        setPaddingForNavigationBar(root.findViewById(R.id.podcast_loading));
        setPaddingForNavigationBar(root.findViewById(R.id.podcast_no_channels));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is recreated with each view. Its loader starts with a null sort order, and
        // ContentUpdater simply hands back this prepared loader.
        mAdapter = new ChannelGridAdapter(getActivity());
        GridView grid = (GridView) view.findViewById(R.id.podcast_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        CursorLoader loader = mAdapter.getCursorLoader(getActivity(), null);
        getLoaderManager().initLoader(ID_CONTENT, null, new ContentUpdater(this, loader, mAdapter));

        registerForContextMenu(grid);

        if (mServiceBridge != null) {
            mServiceBridge.setListener(this);
        }
    }

    /**
     * A SortDialog recreated by the fragment manager after a configuration change is found by its
     * tag and given a fresh listener here, so a choice made in it still restarts the loader.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Fragment fragment = getFragmentManager().findFragmentByTag("sort_dialog");
        if (fragment != null){
            SortDialog dialog = (SortDialog)fragment;
            dialog.setListener(createSortListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible cells, for example to show refresh marks that changed while the
        // fragment was paused.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tears down in reverse order of setup. The animator's listeners are dropped because they hold
     * the menu's image view. The adapter is detached from the grid before its cursor is released,
     * and the bridge listener is cleared so refresh callbacks no longer reach a fragment without a
     * view.
     */
    @Override
    public void onDestroyView() {
        if (null != mAnimator) {
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }

        Activity activity = getActivity();
        if (activity != null && activity.findViewById(R.id.podcast_grid) != null) {
            GridView grid = (GridView) activity.findViewById(R.id.podcast_grid);
            if (mAdapter != null) {
                mAdapter.stopRefresh(grid);
            }
            grid.setAdapter(null);
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
        if (mServiceBridge != null) {
            mServiceBridge.setListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showEpisodesFragment(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.podcast_browser_channels, menu);
    }

    /**
     * A recreated menu brings a new action view, so the update listener is replaced each time to
     * rotate the current image. A running animation first copies its angle onto that image so the
     * spinner does not jump back to zero.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.podcast_action_refresh);
        MenuItem refreshing = menu.findItem(R.id.podcast_action_refreshing);
        final ImageView refreshImage = (ImageView) refreshing.getActionView()
                .findViewById(R.id.social_refresh_action_image);

        if (mAnimator == null) {
            mAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(getActivity(),
                    R.animator.podcast_rotate_linear);
        } else if (mAnimator.isStarted()) {
            float rotation = ((Float) mAnimator.getAnimatedValue()).floatValue();
            refreshImage.setRotation(rotation);
        }

        // Listeners are cleared before adding one, so repeated menu preparation never leaves
        // several listeners rotating stale images.
        mAnimator.removeAllUpdateListeners();
        mAnimator.removeAllListeners();
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rotation = ((Float) animation.getAnimatedValue()).floatValue();
                refreshImage.setRotation(rotation);
            }
        });

        // Without a bridge the refresh state counts as idle: the plain refresh item is shown and
        // the animation is cancelled.
        boolean isRefreshing = false;
        if (mServiceBridge != null) {
            isRefreshing = mServiceBridge.isRefreshingAll();
        }
        refresh.setVisible(!isRefreshing);
        refreshing.setVisible(isRefreshing);

        if (!isRefreshing) {
            mAnimator.cancel();
            refreshImage.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            // The hardware layer is kept only while the image rotates and is removed when
            // refreshing stops.
            if (!mAnimator.isStarted()) {
                refreshImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mAnimator.start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.podcast_action_refresh:
                refreshAllChannels();
                break;
            case R.id.podcast_action_sort_channels:
                sortChannels();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * The menu title comes from the pressed channel. Refresh is disabled when data usage is turned
     * off in the settings, and also while that channel is already refreshing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String title = mAdapter.getTitle(info.position);
        menu.setHeaderTitle(title);
        getActivity().getMenuInflater().inflate(R.menu.podcast_channel, menu);

        MenuItem refresh = menu.findItem(R.id.podcast_action_refresh);
        if (refresh != null) {
            boolean enableDataUsage = new PodcastSettings(getActivity()).isDataUsageEnabled();
            if (!enableDataUsage) {
                refresh.setEnabled(false);
            } else {
                refresh.setEnabled(!mAdapter.isRefreshing(info.position));
            }
        }
    }

    /**
     * The menu info carries the adapter position of the pressed cell, which both actions turn into
     * a channel id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case  R.id.podcast_action_refresh:
                refreshChannel(info.position);
                break;
            case  R.id.podcast_action_unsubscribe:
                unsubscribeChannel(info.position);
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onSubscribeCompleted(boolean result) {
        // do nothing
    }

    /**
     * Bridges LoaderManager callbacks to the fragment and adapter. It is static and holds the
     * fragment explicitly, and a new one is made for every init or restart with the loader already
     * built. Its Handler is bound to the thread that creates it, which is where the lifecycle
     * methods run.
     */
    private static class ContentUpdater implements LoaderManager.LoaderCallbacks<Cursor> {

        private final ChannelsFragment mFragment;
        private final CursorLoader mLoader;
        private final CursorAdapter mAdapter;
        private final Handler mHandler;

        private ContentUpdater(ChannelsFragment fragment, CursorLoader loader,
                CursorAdapter adapter) {
            mFragment = fragment;
            mLoader = loader;
            mAdapter = adapter;
            mHandler = new Handler();
        }

        /**
         * Ignores the id and bundle and returns the loader given to the constructor.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
            return mLoader;
        }

        /**
         * The cursor is swapped in first, so setupExtraViews sees the new count when it decides
         * between the empty view and opening a channel.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.swapCursor(cursor);
            setupExtraViews();
            trackNumOfChannels(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null); /* Notify the adapter data changed to view */
        }

        /**
         * Does nothing once the fragment has lost its activity or view. The loading view is hidden
         * after every finished load. With zero channels only the empty view is shown. Otherwise
         * the open-channel step is posted so its fragment transactions run after this loader
         * callback has returned, and the fragment state is checked again when it runs.
         */
        private void setupExtraViews() {
            if (mFragment.getActivity() == null || mFragment.isDetached()) {
                return;
            }
            if (mFragment.getView() == null) {
                return;
            }

            View loading = mFragment.getView().findViewById(R.id.podcast_loading);
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }

            View noChannels = mFragment.getView().findViewById(R.id.podcast_no_channels);
            if (noChannels == null) {
                return;
            }
            if (mAdapter == null || mAdapter.getCount() == 0) {
                noChannels.setVisibility(View.VISIBLE);
            } else {
                noChannels.setVisibility(View.GONE);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragment.getActivity() == null || mFragment.isDetached()) {
                            return;
                        }

                        mFragment.showEpisodesFragmentOnLoadFinished();
                    }
                });
            }
        }

        /**
         * Reports the row count as a string to the tracker; a cursor of 12 rows gives "12". A null
         * cursor reports nothing.
         */
        private void trackNumOfChannels(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            PodcastTracker.getInstance().setCustomDimension(
                    PodcastTracker.CustomDimension.NUM_OF_CHANNELS,
                    String.valueOf(cursor.getCount()));
        }
    } /* End of static class ContentUpdater */

    void setInitialChannel(int id) {
        mInitialChannelId = id;
    }

    void setInitialChannel(String uri) {
        mInitialChannelUri = uri;
    }

    /**
     * Runs after each non-empty load. In dual mode, with no episode list present yet, the first
     * channel is opened and checked. An IllegalStateException from that commit is only logged.
     */
    private void showEpisodesFragmentOnLoadFinished() {
        View root = getView();
        if (root == null) {
            return;
        }
        GridView grid = (GridView) root.findViewById(R.id.podcast_grid);

        int position;
        if (isDualMode()) {
            grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            EpisodesFragment episodes = (EpisodesFragment) getFragmentManager().
                    findFragmentByTag("episodes_fragment");
            if (episodes == null) {
                try {
                    episodes = EpisodesFragment.newInstance(mAdapter.getId(0));
                    grid.setItemChecked(0, true);

                    getFragmentManager()
                    .beginTransaction()
                    .add(R.id.podcast_sub_container, episodes, "episodes_fragment")
                    .commit();

                } catch (IllegalStateException e) {
                    Logger.e("Ignored IllegalStateException.");
                }
            }
        }

        // The URI lookup wins and the id is the fallback. For example, with no URI and id 42
        // stored, findById(42) might return 3; position 3 is opened and checked, then both are
        // cleared.
        position = -1;
        if (!TextUtils.isEmpty(mInitialChannelUri)) {
            position = mAdapter.findByUri(mInitialChannelUri);
        }
        if (position < 0) {
            position = mAdapter.findById(mInitialChannelId);
        }
        if (position >= 0) {
            showEpisodesFragment(position);
            if (isDualMode()) {
                grid.setItemChecked(position, true);
            }
            // Clearing the id and URI keeps a later reload, for example after sorting, from
            // reopening this channel.
            mInitialChannelId = -1;
            mInitialChannelUri = null;
        }
    }

    /**
     * A negative id from the adapter means there is no channel at that position, and nothing
     * opens. Dual mode replaces the side pane without a back-stack entry; single mode replaces the
     * main container and pushes TAG, so Back returns to the grid.
     */
    private void showEpisodesFragment(int position) {
        int id = mAdapter.getId(position);
        if (id < 0) {
            return;
        }

        EpisodesFragment fragment = EpisodesFragment.newInstance(id);
        if (isDualMode()) {
            getFragmentManager().beginTransaction()
                .replace(R.id.podcast_sub_container, fragment, "episodes_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        } else {
            getFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_main_container, fragment, "episodes_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(ChannelsFragment.TAG)
                .commit();
        }
    }

    private void refreshAllChannels() {
        if (mServiceBridge != null) {
            mServiceBridge.startRefreshAll();
        }
    }

    /**
     * The id is looked up even without a bridge, but a refresh starts only when the bridge exists.
     */
    private void refreshChannel(int position) {
        int id = mAdapter.getId(position);
        if (mServiceBridge != null) {
            mServiceBridge.startRefresh(id);
        }
    }

    /**
     * Unsubscribing is handed entirely to the confirmation dialog, which receives only the channel
     * id.
     */
    private void unsubscribeChannel(int position) {
        int id = mAdapter.getId(position);
        UnsubscribeDialog dialog = UnsubscribeDialog.newInstance(id);
        dialog.show(getFragmentManager(), "UnsubscribeDialog");
    }

    /**
     * Records the tracker event before showing the dialog. The tag must stay "sort_dialog",
     * because onViewStateRestored uses it to find and rewire the dialog.
     */
    private void sortChannels() {
        PodcastTracker.getInstance().trackEvent("setting_item", "sort_channels");
        SortDialog dialog = SortDialog.newInstance(SortDialog.SortType.CHANNEL, createSortListener());
        dialog.show(getFragmentManager(), "sort_dialog");
    }

    private SortDialog.OnSelectListener createSortListener() {
        SortDialog.OnSelectListener listener = new SortDialog.OnSelectListener() {
          @Override
          public void onSelected(String sortOrder) {
              resetCursorLoader(sortOrder);
          }
        } ;
        return listener;
    }

    /**
     * Builds a loader with the chosen order and restarts the shared loader id with a new
     * ContentUpdater. Each new load again runs setupExtraViews and the initial-channel check.
     */
    private void resetCursorLoader(String sortOrder) {
        if (mAdapter != null) {
            CursorLoader loader = mAdapter.getCursorLoader(getActivity(), sortOrder);
            getLoaderManager().restartLoader(ID_CONTENT, null,
                    new ContentUpdater(this, loader, mAdapter));
        }
    }

    /**
     * Dual mode is decided only by whether the activity's current layout contains the side
     * container.
     */
    private boolean isDualMode() {
        boolean result = false;

        Activity activity = getActivity();
        if (activity != null) {
            if (activity.findViewById(R.id.podcast_sub_container) != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Extends the bottom padding by the navigation bar height when that bar is translucent, in
     * single-pane mode or in landscape. For example, 8 px of padding and a 48 px bar give 56 px.
     */
    private void setPaddingForNavigationBar(View v) {
        if (SystemResources.isTranslucentNavigationBar(getActivity())
                && (!isDualMode() || getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            v.setPaddingRelative(v.getPaddingStart(), v.getPaddingTop(), v.getPaddingEnd(),
                    v.getPaddingBottom() +
                            SystemResources.getNavigationBarHeight(getResources()));
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu start or stop the spinner. The adapter then
     * gets the full list of channels being refreshed; a null list leaves its marks unchanged.
     */
    @Override
    public void onRefreshChanged() {
        Logger.d("onRefreshChanged");
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (mServiceBridge != null) {
            int[] ids = mServiceBridge.getRefreshList();
            if (ids != null) {
                mAdapter.setRefreshing(ids);
            }
        }
    }

    /**
     * Updates one channel's refresh mark by asking the bridge whether that channel is still
     * refreshing.
     */
    @Override
    public void onRefreshChanged(int channelId) {
        Logger.d("onRefreshChanged: " + channelId);
        if (mServiceBridge != null) {
            if (mServiceBridge.isRefreshing(channelId)) {
                mAdapter.addRefreshing(channelId);
            } else {
                mAdapter.removeRefreshing(channelId);
            }
        }
    }
}
