/*
 * Shows the episodes of one podcast channel as a list under a header with the channel's title,
 * website link, episode count, thumbnail and an unsubscribe button. Two loaders feed the screen:
 * the content loader fills the episode adapter, and HeaderUpdater reads the channel row and fills
 * the header. Both share the channel id that newInstance stores in the arguments and onCreate
 * reads back. List clicks and context-menu actions pass through convertListPosition to get adapter
 * positions. They then start playback, the download service or a dialog. The fragment checks
 * whether the activity has a sub container (dual mode); outside dual mode it also handles the up
 * button and the spinning refresh icon driven by the service bridge.
 */
package com.velnenor.podcast.browser;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.bitmapmanager.BitmapLoadOption;
import com.velnenor.podcast.bitmapmanager.BitmapManager;
import com.velnenor.podcast.bitmapmanager.ImageViewController;
import com.velnenor.podcast.browser.dialog.CancelDownloadDialog;
import com.velnenor.podcast.browser.dialog.DeleteDialog;
import com.velnenor.podcast.browser.dialog.SortDialog;
import com.velnenor.podcast.browser.dialog.UnsubscribeDialog;
import com.velnenor.podcast.browser.utils.IntentHelper;
import com.velnenor.podcast.feed.PodcastService;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;
import com.velnenor.podcast.utils.SystemResources;

import java.net.URLConnection;

public class EpisodesFragment extends ListFragment implements UpdateServiceBridge.IListener, EpisodeListAdapter.IListener {

    /**
     * Public tag string; nothing in this class reads it.
     */
    static final String TAG = "episodes_fragment";

    /**
     * Argument key that carries the channel id from newInstance to onCreate.
     */
    private static final String KEY_CHANNEL_ID = "channel_id";
    /**
     * Loader ids for the episode list and the channel header, used with both initLoader and
     * restartLoader.
     */
    private static final int ID_CONTENT = 0;
    private static final int ID_HEADER = 1;
    /**
     * Used when the thumbnail MIME type can't be guessed from its URI's file name.
     */
    private static final String MIMETYPE_DEFAULT = "image/jpeg";

    /**
     * Set only when the host is a BrowserActivity; cleared in onDetach.
     */
    private BrowserActivity mActivity;
    private EpisodeListAdapter mAdapter;

    private int mChannelId;
    /**
     * Rotates the refreshing icon. It is created lazily in onPrepareOptionsMenu and cancelled in
     * onDestroyView.
     */
    private ValueAnimator mAnimator = null;
    /**
     * Provides refresh state and refresh requests. While it is null, refreshing stays hidden and
     * refresh does nothing.
     */
    private UpdateServiceBridge mServiceBridge;
    /**
     * Holds the channel title and author that playContent reads. It is replaced on each sort
     * change and cleared in onDestroyView.
     */
    private HeaderUpdater mHeaderUpdater;

    /**
     * Create an instance of Episode fragment with saved channel id
     * @param channelId - the channel whose episodes will be displayed in this fragment
     * @return the new episodes fragment
     */
    public static EpisodesFragment newInstance(int channelId) {
        // The id goes into the arguments bundle rather than a field, so it survives when the
        // framework recreates the fragment.
        EpisodesFragment f = new EpisodesFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CHANNEL_ID, channelId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves mActivity null, so no service bridge is taken in onCreateView.
        if (activity instanceof BrowserActivity) {
            mActivity = (BrowserActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page view is counted only on first creation, not when the fragment is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            PodcastTracker.getInstance().trackPageView("library_episodes");
        }
        setHasOptionsMenu(true);
        mChannelId = getArguments().getInt(KEY_CHANNEL_ID);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bridge is taken once and kept across view re-creation.
        if (mServiceBridge == null && mActivity != null) {
            mServiceBridge = mActivity.getServiceBridge();
        }

        // In dual mode the activity owns the action bar, so the up button and blank title are set
        // only in single-pane layout.
        if (!isDualMode()) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        // Inflated without a parent; ListFragment finds its list inside this view.
        View view = inflater.inflate(R.layout.podcast_episodes_fragment, null);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A sort dialog restored by the fragment manager gets a fresh listener, so a choice made
        // in it restarts the loaders of this fragment instance.
        Fragment frg = getFragmentManager().findFragmentByTag("sort_dialog");
        if (frg != null) {
            SortDialog dlg = (SortDialog) frg;
            dlg.setListener(createSortListener());
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = getListView();

        // The list gets a footer spacer and the loading view gets extra bottom padding, so neither
        // is hidden under a translucent navigation bar.
        setPaddingForNavigationBar(list);
        setPaddingForNavigationBar(view.findViewById(R.id.podcast_loading));

        // The header goes in before setListAdapter, as older ListView versions require. Because of
        // it, every list position is one higher than its adapter position.
        list.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.podcast_episodes_header, null));
        // Lets focusable children of rows and header, such as the link and unsubscribe button,
        // take focus.
        list.setItemsCanFocus(true);
        list.setHeaderDividersEnabled(false);
        mAdapter = new EpisodeListAdapter(getActivity(), this);
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());

        mHeaderUpdater = new HeaderUpdater(this, mChannelId);

        // A null sort order is passed here; resetCursorLoader later passes the one picked in the
        // sort dialog.
        CursorLoader loader = mAdapter.getCursorLoader(getActivity(), mChannelId, null);
        getLoaderManager().initLoader(ID_CONTENT, null, new ContentUpdater(this, loader, mAdapter));
        getLoaderManager().initLoader(ID_HEADER, null, mHeaderUpdater);

        // These two look up header views, so they must run after the header is added.
        setUnsubscribeListener();
        setHeaderFocusAdjuster();

        // The fragment listens for refresh changes only outside dual mode; onDestroyView removes
        // the same listener under the same condition.
        if (!isDualMode() && mServiceBridge != null) {
            mServiceBridge.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader in onViewCreated ran earlier, so the header loader exists here. The thumbnail
        // is reloaded only while that loader is started and once it has a URI.
        if (getLoaderManager().getLoader(ID_HEADER).isStarted()) {
            mHeaderUpdater.reloadThumbnail();
        }
        // Rows are redrawn on return, as their state may have changed while the fragment was
        // paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // The animator can outlive the view. Dropping its listeners and cancelling it stops it
        // from rotating a discarded image view.
        if (mAnimator != null) {
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        // The header and adapter are removed and the cursor released before the view goes away.
        // The next onViewCreated then adds a fresh header and adapter.
        if (getListView() != null) {
            ListView list = getListView();
            View headerView = list.findViewById(R.id.podcast_episodes_header);
            if (headerView != null) {
                list.removeHeaderView(headerView);
            }
            setListAdapter(null);
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
        // Nulled so nothing reaches the old header views. onViewCreated builds a new one.
        mHeaderUpdater = null;
        if (!isDualMode() && mServiceBridge != null) {
            mServiceBridge.setListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        // Clears any adapter still attached when the fragment leaves the activity.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A negative result means the header row was clicked, and nothing is played.
        int pos = convertListPosition(position);
        if (pos < 0) {
            return;
        }
        playContent(pos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.podcast_browser_episodes, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!isDualMode()) {
            // Refresh state is only handled here outside dual mode
            MenuItem refresh = menu.findItem(R.id.podcast_action_refresh);
            // podcast_action_refresh and podcast_action_refreshing are two menu items. Only one is
            // visible, chosen by whether the bridge reports this channel as refreshing.
            MenuItem refreshing = menu.findItem(R.id.podcast_action_refreshing);

            final ImageView refreshImage = (ImageView) refreshing.getActionView()
                    .findViewById(R.id.social_refresh_action_image);
            // Create rotate animator
            if (mAnimator == null) {
                mAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(getActivity(),
                        R.animator.podcast_rotate_linear);
            }
            // Sync the image rotation with the running animator
            if (mAnimator.isStarted()) {
                // The action view may be freshly inflated after invalidateOptionsMenu. Copying the
                // current angle keeps the new image in step with the running rotation.
                float v = (Float) mAnimator.getAnimatedValue();
                refreshImage.setRotation(v);
            }
            // The old listeners are removed before a new one is added, so only the current image
            // view is rotated.
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            // Add listener for rotating imageview
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (Float) animation.getAnimatedValue();
                    refreshImage.setRotation(v);
                }
            });

            boolean isRefreshing = false;
            if (mServiceBridge != null) {
                isRefreshing = mServiceBridge.isRefreshing(mChannelId);
            }
            refresh.setVisible(!isRefreshing);
            refreshing.setVisible(isRefreshing);
            // The hardware layer is on only while the icon spins and is turned off again when
            // refreshing stops.
            if (!isRefreshing) {
                mAnimator.cancel();
                refreshImage.setLayerType(View.LAYER_TYPE_NONE, null);
            } else if (!mAnimator.isStarted()) {
                refreshImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mAnimator.start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // In dual mode only the sort item is handled here; every other item goes to the base
        // implementation.
        if (isDualMode() && item.getItemId() != R.id.podcast_action_sort_episodes) {
            ret = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up pops this fragment off the back stack right away.
                    getFragmentManager().popBackStackImmediate();
                    break;
                case R.id.podcast_action_refresh:
                    refreshChannel();
                    break;
                case R.id.podcast_action_sort_episodes:
                    sortEpisodes();
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A long press on the header gives a negative position, and no menu is built.
        int pos = convertListPosition(info.position);
        if (pos < 0) {
            return;
        }
        String title = mAdapter.getTitle(pos);
        menu.setHeaderTitle(title);

        // The inflated items start hidden; only those that fit the episode's state are made
        // visible below.
        getActivity().getMenuInflater().inflate(R.menu.podcast_episode, menu);

        // Download shows for a downloadable episode but is disabled when its type is not
        // supported.
        if (mAdapter.isDownloadable(pos)) {
            menu.findItem(R.id.podcast_action_download).setVisible(true);
            if (!mAdapter.isSupportedType(pos)) {
                menu.findItem(R.id.podcast_action_download).setEnabled(false);
            }
        }

        if (mAdapter.isDownloading(pos)) {
            menu.findItem(R.id.podcast_action_cancel_download).setVisible(true);
        }

        // Mark-as-played and mark-as-unplayed are mutually exclusive, and both are offered only
        // for downloaded episodes.
        if (mAdapter.isDownloaded(pos)) {
            menu.findItem(R.id.podcast_action_delete).setVisible(true);
            if (mAdapter.isUnplayed(pos)) {
                menu.findItem(R.id.podcast_action_mark_as_played).setVisible(true);
            } else {
                menu.findItem(R.id.podcast_action_mark_as_unplayed).setVisible(true);
            }
        }
        // When data usage is off, download is disabled even if it was made visible above.
        boolean enableDataUsage = new PodcastSettings(getActivity()).isDataUsageEnabled();
        if (!enableDataUsage) {
            menu.findItem(R.id.podcast_action_download).setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The position is converted the same way as in onCreateContextMenu. Each action method
        // below checks the episode state again before acting.
        int pos = convertListPosition(info.position);
        switch (item.getItemId()) {
            case R.id.podcast_action_download:
                downloadContent(pos);
                break;
            case R.id.podcast_action_cancel_download:
                cancelDownloadContent(pos);
                break;
            case R.id.podcast_action_mark_as_played:
                markAsPlayed(pos);
                break;
            case R.id.podcast_action_mark_as_unplayed:
                markAsUnplayed(pos);
                break;
            case R.id.podcast_action_delete:
                removeContent(pos);
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onListItemClick(int position) {
        playContent(position);
    }

    @Override
    public void onContextMenuButtonClick(View v) {
        // A row's menu button opens the same context menu as a long press on that row.
        getListView().showContextMenuForChild(v);
    }

    private void refreshChannel() {
        if (mServiceBridge != null) {
            mServiceBridge.startRefresh(mChannelId);
        }
    }

    private void playContent(int position) {
        Uri uri = mAdapter.getUri(position);
        String title = mAdapter.getTitle(position);
        // The header supplies the channel title and author. Both are null until the header loader
        // has delivered a row.
        String channelTitle = mHeaderUpdater.getTitle();
        String author = mHeaderUpdater.getAuthor();
        String cls = mAdapter.getClass(position);
        String type = mAdapter.getType(position);

        // Example: if the cursor has no type and the URI ends in ".mp3", the type is guessed from
        // that name.
        if (TextUtils.isEmpty(type)) {
            // Try to get the mime type from the URI if it was not in the DB cursor
            type = URLConnection.guessContentTypeFromName(uri.toString());
        }

        IntentHelper.startPlay(getActivity(), uri, title, channelTitle, author, type, cls);
        // Only takes effect when the episode is downloaded and still unplayed.
        markAsPlayed(position);
        PodcastTracker.getInstance().trackPageView("library_play");
    }

    private void downloadContent(int position) {
        // The service gets only the episode id, under the START_DOWNLOAD action, and looks the
        // episode up itself.
        if (mAdapter.isDownloadable(position)) {
            int id = mAdapter.getId(position);

            Intent intent = new Intent(getActivity(), PodcastService.class);
            intent.setAction("com.velnenor.podcast.action.START_DOWNLOAD");
            intent.putExtra("com.velnenor.podcast.extra.ID", id);

            getActivity().startService(intent);
        }
    }

    private void cancelDownloadContent(int position) {
        // The dialog gets only the episode id; any cancel happens from the dialog.
        if (mAdapter.isDownloading(position)) {
            int id = mAdapter.getId(position);

            CancelDownloadDialog dialog = CancelDownloadDialog.newInstance(id);
            dialog.show(getFragmentManager(), "CancelDownloadDialog");
        }
    }

    private void removeContent(int position) {
        // The file path goes to the delete dialog; nothing is deleted until the dialog acts.
        if (mAdapter.isDownloaded(position)) {
            String path = mAdapter.getData(position);

            DeleteDialog dialog = DeleteDialog.newInstance(path);
            dialog.show(getFragmentManager(), "DeleteDialog");
        }
    }

    private void markAsPlayed(int position) {
        // Each guard lets updateStatus run only for a real change, so a repeated request does
        // nothing.
        if (mAdapter.isDownloaded(position) && mAdapter.isUnplayed(position)) {
            mAdapter.updateStatus(getActivity(), position, true);
        }
    }

    private void markAsUnplayed(int position) {
        if (mAdapter.isDownloaded(position) && !mAdapter.isUnplayed(position)) {
            mAdapter.updateStatus(getActivity(), position, false);
        }
    }

    private void unsubscribeChannel() {
        // Checking the tag avoids a second dialog when the button is tapped again while one is
        // open.
        if (getFragmentManager() == null ||
                getFragmentManager().findFragmentByTag("UnsubscribeDialog") != null) {
            return;
        }
        UnsubscribeDialog dialog = UnsubscribeDialog.newInstance(Integer.valueOf(mChannelId), this);
        dialog.show(getFragmentManager(), "UnsubscribeDialog");
    }

    /**
     * Leaves the screen after an unsubscribe, but only while the fragment is still attached and
     * has a fragment manager and activity.
     */
    public void onUnsubscribe() {
        if (!isDetached() && getFragmentManager() != null && getActivity() != null) {
            exit();
        }
    }

    /**
     * In dual mode the fragment removes itself from its container; otherwise it pops the back
     * stack.
     */
    private void exit() {
        if (isDualMode()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onSubscribeCompleted(boolean result) {
        /* No implementation needed */
    }

    // Receive progress bar update of episode refresh
    @Override
    public void onRefreshChanged() {
        // Invalidating the menu makes onPrepareOptionsMenu read the refresh state again.
        Logger.d("onRefreshChanged");
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onRefreshChanged(int channelId) {
        Logger.d("onRefreshChanged: " + channelId);
        // Refresh changes for other channels are ignored.
        if (channelId == mChannelId) {
            Activity activity = getActivity();
            if (activity != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void setUnsubscribeListener() {
        // The button lives in the list header, so this must run after addHeaderView.
        View v = getView().findViewById(R.id.podcast_episodes_header_unsubscribe);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unsubscribeChannel();
            }
        });
    }

    private void sortEpisodes() {
        PodcastTracker.getInstance().trackEvent("setting_item", "sort_episodes");
        // The dialog gets a listener that restarts both loaders with the chosen order.
        SortDialog dialog = SortDialog.newInstance(SortDialog.SortType.EPISODE, createSortListener());
        dialog.show(getFragmentManager(), "sort_dialog");
    }

    private SortDialog.OnSelectListener createSortListener() {
        SortDialog.OnSelectListener listener = new SortDialog.OnSelectListener() {
            @Override
            public void onSelected(String sortOrder) {
                resetCursorLoader(sortOrder);
            }
        };
        return listener;
    }

    private void resetCursorLoader(String sortOrder) {
        // A new HeaderUpdater replaces the old one. Its title and author stay null until the
        // restarted header loader delivers.
        mHeaderUpdater = new HeaderUpdater(this, mChannelId);
        CursorLoader loader = mAdapter.getCursorLoader(
                getActivity(), mChannelId, sortOrder);
        // restartLoader drops the old episode cursor and uses the new loader built with the chosen
        // sort order.
        getLoaderManager().restartLoader(ID_CONTENT, null,
                new ContentUpdater(this, loader, mAdapter));

        getLoaderManager().restartLoader(ID_HEADER, null, mHeaderUpdater);
    }

    /**
     * Wraps a cursor loader built elsewhere: it hands that loader to the loader manager and then
     * feeds the cursors it produces into the adapter.
     */
    private static class ContentUpdater implements LoaderManager.LoaderCallbacks<Cursor> {

        private final Fragment mFragment;
        private final CursorLoader mLoader;
        private final CursorAdapter mAdapter;

        private ContentUpdater(Fragment fragment, CursorLoader loader, CursorAdapter adapter) {
            mFragment = fragment;
            mLoader = loader;
            mAdapter = adapter;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The same prepared loader is returned for whatever id is asked.
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.swapCursor(cursor);
            // The first finished load hides the loading view.
            setupExtraViews();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the adapter's cursor when the loader resets.
            mAdapter.swapCursor(null);
        }

        private void setupExtraViews() {
            // The view is touched only while the fragment still has an activity and a view.
            if (mFragment.getActivity() != null && !mFragment.isDetached()
                    && mFragment.getView() != null) {
                View view = mFragment.getView().findViewById(R.id.podcast_loading);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the single channel row for the header, fills in the header views, and keeps the title,
     * author and thumbnail URI for playback and reloading.
     */
    private static class HeaderUpdater implements LoaderManager.LoaderCallbacks<Cursor> {

        private final EpisodesFragment mFragment;
        private final int mChannelId;
        private String mThumbnailUri;
        private String mTitle;
        private String mAuthor;
        /**
         * Made in the constructor, so it posts to the looper of the thread that built this object.
         */
        private final Handler mHandler;

        HeaderUpdater(EpisodesFragment fragment, int channelId) {
            mFragment = fragment;
            mChannelId = channelId;
            mHandler = new Handler();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            // Cleared first so reloadThumbnail does nothing until a row has arrived.
            mThumbnailUri = "";
            // With no activity no loader is built and null is returned.
            if (mFragment.getActivity() != null) {
                Uri uri = PodcastProvider.getChannelsUri();
                String[] projection = new String[] {
                        "_id",
                        "thumbnail",
                        "title",
                        "link",
                        "num_of_episodes",
                        "author",
                };
                // Selects exactly one channel row by its _id.
                String[] selectionArgs = new String[] {String.valueOf(mChannelId)};
                String selection = "_id=?";
                loader = new CursorLoader(mFragment.getActivity(),
                        uri, projection, selection, selectionArgs, null);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                // An empty cursor means the channel row no longer exists, for example after an
                // unsubscribe, so the screen exits.
                if (cursor.moveToFirst()) {
                    String thumbnail = cursor.getString(cursor
                            .getColumnIndex("thumbnail"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String link = cursor.getString(cursor.getColumnIndex("link"));
                    int numItems = cursor.getInt(cursor
                            .getColumnIndex("num_of_episodes"));
                    String author = cursor.getString(cursor.getColumnIndex("author"));

                    mTitle = title;
                    mAuthor = author;
                    mThumbnailUri = thumbnail;

                    setupHeaderInfo(title, link, numItems);
                    loadThumbnail(mThumbnailUri);
                } else {
                    // Fragment transactions must not run inside a loader callback, so exit is
                    // posted to the handler and run later.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if the fragment has lost its activity or been detached by
                            // the time the post runs.
                            if (mFragment.getActivity() == null || mFragment.isDetached()) {
                                return;
                            }
                            mFragment.exit();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Clearing the URI stops reloadThumbnail from using data of a reset loader.
            mThumbnailUri = "";
        }

        void reloadThumbnail() {
            // Skips loading while no thumbnail URI is known.
            if (!TextUtils.isEmpty(mThumbnailUri)) {
                loadThumbnail(mThumbnailUri);
            }
        }
        private void setupHeaderInfo(String title, String link, int epCount) {
            // The header views live in the fragment's view, so nothing happens once it is gone.
            if (mFragment.getActivity() == null || mFragment.isDetached()
                    || mFragment.getView() == null) {
                return;
            }
            View v = mFragment.getView();

            TextView titleView = (TextView) v.findViewById(R.id.podcast_episodes_header_title);
            titleView.setText(title);
            // Selected state is what lets a TextView run its marquee.
            titleView.setSelected(true);

            TextView linkView = (TextView) v.findViewById(R.id.podcast_episodes_header_link);
            // A channel with no website link has the link row hidden.
            if (TextUtils.isEmpty(link)) {
                linkView.setVisibility(View.GONE);
            } else {
                // The link is HTML-encoded before it goes into the anchor, so quotes or angle
                // brackets in it can't break the markup.
                String href = "<a href=\"" + TextUtils.htmlEncode(link) + "\">"
                        + mFragment.getString(R.string.podcast_episodeview_link_website_txt)
                        + "</a>";
                linkView.setText(Html.fromHtml(href));
                linkView.setMovementMethod(LinkMovementMethod.getInstance());
                // Disable long click on the link
                linkView.setLongClickable(false);
            }

            TextView sizeView = (TextView) v.findViewById(
                    R.id.podcast_episodes_header_episodes_size);
            // Example: 12 episodes give the podcast_number_episodes_txt text formatted with 12.
            sizeView.setText(mFragment.getString(R.string.podcast_number_episodes_txt, epCount));
        }

        private void loadThumbnail(String uri) {
            // Skipped with no activity, detached fragment, no view or empty URI.
            if (mFragment.getActivity() == null || mFragment.isDetached()
                    || mFragment.getView() == null || TextUtils.isEmpty(uri)) {
                return;
            }

            Resources res = mFragment.getActivity().getResources();
            ImageView imageView = (ImageView) mFragment.getView()
                    .findViewById(R.id.podcast_episodes_header_thumbnail);
            LinearLayout headerView = (LinearLayout) mFragment.getView()
                    .findViewById(R.id.podcast_episodes_header);
            // The type is guessed from the URI's file name. Example: a name ending in ".png" gives
            // "image/png", and a name with no known extension falls back to "image/jpeg".
            String mime = URLConnection.guessContentTypeFromName(uri);

            if (TextUtils.isEmpty(mime)) {
                mime = MIMETYPE_DEFAULT;
            }
            // Both dimensions use the poster width, so the bitmap is sized to a square box.
            BitmapLoadOption option = new BitmapLoadOption.Builder(
                    res.getDimensionPixelSize(R.dimen.podcast_grid_item_poster_width),
                    res.getDimensionPixelSize(R.dimen.podcast_grid_item_poster_width))
                    .setBoxFit(false, true, false)
                    .build();
            Uri thumbUri = Uri.parse(uri);
            BitmapManager bm = BitmapManager.getInstance();
            boolean enabled = new PodcastSettings(imageView.getContext())
                    .isDataUsageEnabled();
            // With data usage off, only a thumbnail already in the cache is shown.
            if (enabled || bm.isCacheExists(thumbUri, mime, option)) {
                // A view already tagged as loaded is skipped, so the same image is not fetched
                // again.
                if (imageView.getTag(R.id.view_loaded_flag_key) != Integer.valueOf(1)) {
                    bm.loadBitmap(thumbUri, mime, option,
                            new ImageViewController(res, imageView, null, headerView),
                            null, null);
                }
            }
        }

        private String getTitle() {
            return mTitle;
        }

        private String getAuthor() {
            return mAuthor;
        }
    }

    /**
     * Links the focus of the header link and unsubscribe button to the list selection, for focus
     * moved without touch.
     */
    private void setHeaderFocusAdjuster() {
        if (getView() != null) {
            View v = getView();
            TextView link = (TextView) v.findViewById(R.id.podcast_episodes_header_link);
            View unsub = v.findViewById(R.id.podcast_episodes_header_unsubscribe);

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (v.getId() == R.id.podcast_episodes_header_link
                                && v instanceof TextView) {
                            TextView text = (TextView) v;
                            CharSequence str = text.getText();
                            // Selecting the whole link text highlights it while it has focus.
                            if (!TextUtils.isEmpty(str) && str instanceof Spannable) {
                                Spannable linker = (Spannable) str;
                                Selection.setSelection(linker, 0, str.length());
                            }
                        }
                        // Runs for both header views once they gain focus.
                        adjustListSelection(v, v.getId());
                    }
                }
            };

            link.setOnFocusChangeListener(listener);
            unsub.setOnFocusChangeListener(listener);
        }
    }

    private void adjustListSelection(View target, int targetId) {
        // Acts only with a live view and list, a target and a real view id.
        if (getView() != null && getListView() != null && target != null && targetId > 0) {
            ListView list = getListView();
            View selView = list.getSelectedView();
            if (selView != null) {
                // If the selected row already holds the focused view, the selection stays as is.
                View found = selView.findViewById(targetId);
                if (found == null) {
                    // Otherwise the selection moves to the target's position, keeping the top
                    // offset of the child found at that index.
                    int pos = list.getPositionForView(target);
                    if (pos != ListView.INVALID_POSITION) {
                        View itemView = list.getChildAt(pos);
                        if (itemView != null) {
                            list.setSelectionFromTop(pos, itemView.getTop());
                        }
                    }
                }
            }
        }
    }

    private int convertListPosition(int position) {
        // Removes the header rows from a list position. Example: with one header, list position 0
        // gives -1 (the header) and position 3 gives adapter row 2.
        return position - getListView().getHeaderViewsCount();
    }

    /**
     * Dual mode means the activity's layout has the sub container; with no activity it is false.
     */
    private boolean isDualMode() {
        boolean ret = false;
        Activity activity = getActivity();
        if (activity != null && activity.findViewById(R.id.podcast_sub_container) != null) {
            ret = true;
        }
        return ret;
    }

    private void setPaddingForNavigationBar(View v) {
        // Does nothing unless the navigation bar is translucent.
        if (SystemResources.isTranslucentNavigationBar(getActivity())) {
            if (v instanceof ListView) {
                ListView listView = (ListView) v;
                Space space = new Space(listView.getContext());
                space.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        SystemResources.getNavigationBarHeight(getResources())));
                // The spacer footer can't be selected, so it can't be clicked or focused as a row.
                listView.addFooterView(space, null, false);
            } else {
                // Example: bottom padding 16 with a 48-pixel navigation bar gives bottom padding
                // 64.
                v.setPaddingRelative(v.getPaddingStart(),
                        v.getPaddingTop(),
                        v.getPaddingEnd(),
                        v.getPaddingBottom() + SystemResources.getNavigationBarHeight(getResources()));
            }
        }
    }
}
