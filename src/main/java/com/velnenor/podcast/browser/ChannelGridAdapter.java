/*
 * Adapts a cursor of podcast channels into grid tiles, each showing a poster thumbnail, a title,
 * an episode count, a new-episode badge and a refresh indicator. getCursorLoader builds the loader
 * for the channel query, and its projection holds every column that bindView and the lookup
 * helpers read by name. newView inflates a tile and keeps its child views in a ViewHolder stored
 * as the view tag, and bindView fills those views from the current row. The ids of channels being
 * refreshed live in one list that bindView reads and the refresh methods change, mostly followed
 * by notifyDataSetChanged so visible tiles redraw. The lookup helpers move the adapter's own
 * cursor, so they change its position.
 */
package com.velnenor.podcast.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.bitmapmanager.BindViewSetter;
import com.velnenor.podcast.bitmapmanager.BitmapLoadOption;
import com.velnenor.podcast.bitmapmanager.BitmapManager;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ChannelGridAdapter extends CursorAdapter {

    /**
     * Ids of channels whose refresh indicator should show; bindView checks membership for each
     * row, and contains is a linear scan.
     */
    private final List<Integer> mRefreshing;
    private final LayoutInflater mInflater;
    /**
     * Both box dimensions come from the poster width, so thumbnails are requested for a square
     * box.
     */
    private final BitmapLoadOption mBitmapLoadOption;

    /**
     * Used when the MIME type cannot be guessed from the thumbnail's name.
     */
    private static final String MIMETYPE_DEFAULT = "image/jpeg";

    /**
     * Columns are looked up by name with getColumnIndex, so their order here does not matter, but
     * each name read elsewhere must appear.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "_data",
            "thumbnail",
            "num_of_episodes",
            "num_of_new_episodes",
    };

    public ChannelGridAdapter(Context context) {
        // Starts with no cursor and registers a content observer on each cursor given to the
        // adapter later.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        mBitmapLoadOption = new BitmapLoadOption.Builder(
                res.getDimensionPixelSize(R.dimen.podcast_grid_item_poster_width),
                res.getDimensionPixelSize(R.dimen.podcast_grid_item_poster_width))
                .setBoxFit(false, true, false)
                .build();
        mRefreshing = new ArrayList<Integer>();
    }

    @Override
    @SuppressLint("InflateParams")
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated without a parent, so layout params declared on the item's root in XML are not
        // applied here.
        final View view = mInflater.inflate(R.layout.podcast_channel_griditem, null);
        ViewHolder holder = new ViewHolder();
        holder.mThumbnail = (ImageView) view.findViewById(R.id.podcast_grid_item_poster);
        holder.mTitle = (TextView) view.findViewById(R.id.podcast_grid_item_title);
        holder.mNumOfEpisodes = (TextView) view
                .findViewById(R.id.podcast_grid_item_num_of_episodes);
        holder.mBadge = (TextView) view.findViewById(R.id.podcast_grid_item_badge);
        holder.mIndicator = view.findViewById(R.id.podcast_grid_item_refreshing);
        holder.mInfoView = (RelativeLayout) view.findViewById(R.id.podcast_channel_grid_item_overlay);
        // Keeping the holder in the tag lets bindView reuse the lookups when a tile is recycled.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            // A recycled tile still holds the previous row's text, badge and description, so they
            // are reset before this row fills them.
            holder.mTitle.setText(null);
            holder.mNumOfEpisodes.setText(null);
            holder.mNumOfEpisodes.setContentDescription(null);
            holder.mBadge.setText(null);
            holder.mBadge.setVisibility(View.GONE);

            String thumbnail = cursor.getString(
                    cursor.getColumnIndex("thumbnail"));
            if (!TextUtils.isEmpty(thumbnail)) {
                Logger.d("thumbnail, thumbnailUri, viewLoaded = " + thumbnail + ", "
                        + holder.mThumbnailUri + ", " + holder.mThumbnail.getTag(R.id.view_loaded_flag_key));
                // The image is kept only when the tile already asked for this same thumbnail and
                // the view's loaded-flag tag is 1; a new URI or an unfinished load clears the
                // image and starts a fresh load.
                if (!thumbnail.equals(holder.mThumbnailUri)
                        || holder.mThumbnail.getTag(R.id.view_loaded_flag_key)!= (Integer) 1) {
                    holder.mThumbnail.setImageBitmap(null);
                    // Recording the URI before loading lets the next bind of this tile tell
                    // whether the same thumbnail was already requested.
                    holder.mThumbnailUri = thumbnail;
                    holder.mInfoView.setBackgroundColor(context.getResources().getColor(R.color.tile_overlay_color));
                    loadThumbnail(context.getResources(), thumbnail,
                            holder.mThumbnail, holder.mInfoView);
                }
            } else {
                // Clearing the stored URI too means a later row with a thumbnail always starts a
                // load in this tile.
                holder.mThumbnail.setImageBitmap(null);
                holder.mThumbnailUri = null;
                holder.mInfoView.setBackgroundColor(context.getResources().getColor(R.color.tile_overlay_color));
            }

            final String title = cursor.getString(
                    cursor.getColumnIndex("title"));
            // An empty or null title falls back to the channel's _data value.
            if (!TextUtils.isEmpty(title)) {
                holder.mTitle.setText(title);
            } else {
                final String data = cursor.getString(
                        cursor.getColumnIndex("_data"));
                holder.mTitle.setText(data);
            }
            final int numberOfEpisodes = cursor.getInt(
                    cursor.getColumnIndex("num_of_episodes"));
            // A negative count leaves the count text empty from the reset above.
            if (numberOfEpisodes >= 0) {
                holder.mNumOfEpisodes.setText(context.getResources().getString(
                        R.string.podcast_number_episodes_txt, numberOfEpisodes));
            }
            final int numOfNewEpisodes = cursor.getInt(
                    cursor.getColumnIndex("num_of_new_episodes"));
            // For example 3 new episodes shows "3" in a visible badge; 0 or less keeps it hidden.
            if (numOfNewEpisodes > 0) {
                holder.mBadge.setText(String.valueOf(numOfNewEpisodes));
                holder.mBadge.setVisibility(View.VISIBLE);
            }
            // The description is given the total-count text only when the badge is shown;
            // otherwise it stays null from the reset.
            if (numOfNewEpisodes > 0 && numberOfEpisodes >= 0) {
                String numEp = context.getResources().getString(
                        R.string.podcast_number_episodes_txt, numberOfEpisodes);
                holder.mNumOfEpisodes.setContentDescription(numEp);
            }
            int channelId = cursor.getInt(
                    cursor.getColumnIndex("_id"));
            if (mRefreshing.contains(channelId)) {
                holder.mIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.mIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An explicit sort order wins; otherwise the saved channel sort setting is turned into the
     * loader's sort string.
     */
    CursorLoader getCursorLoader(Context context, String sortOrder) {
        String sort = sortOrder;
        if (TextUtils.isEmpty(sortOrder)) {
            PodcastSettings settings = new PodcastSettings(context);
            sort = settings.getChannelSortOrder().toSortOrderString();
        }
        final Uri uri = PodcastProvider.getChannelsUri();
        return new CursorLoader(context, uri, PROJECTION, null, null, sort);
    }

    /**
     * Returns ids in cursor order, or an empty list when there is no cursor or it has no rows; the
     * cursor is left past its last row.
     */
    List<Integer> getAllIds() {
        List<Integer> ret = new ArrayList<Integer>();
        Cursor c = getCursor();
        if (c != null) {
            if (c.moveToFirst()) {
                ret.add(Integer.valueOf(c.getInt(
                        c.getColumnIndex("_id"))));
                while (c.moveToNext()) {
                    ret.add(Integer.valueOf(c.getInt(
                            c.getColumnIndex("_id"))));
                }
            }
        }
        return ret;
    }

    /**
     * Returns -1 when there is no cursor or the position is outside the cursor.
     */
    int getId(int position) {
        int id = -1;
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            id = c.getInt(c.getColumnIndex("_id"));
        }
        return id;
    }

    /**
     * Returns null for no cursor or a bad position, and may also return null for a row whose title
     * is null.
     */
    String getTitle(int position) {
        String title = null;
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            title = c.getString(c.getColumnIndex("title"));
        }
        return title;
    }

    /**
     * Replaces the whole set with one redraw; duplicate ids in the array are kept as given.
     */
    void setRefreshing(int[] channelIds) {
        mRefreshing.clear();
        for (int channelId : channelIds) {
            mRefreshing.add(channelId);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the id was not already present.
     */
    void addRefreshing(int channelId) {
        if (!mRefreshing.contains(channelId)) {
            mRefreshing.add(channelId);
            notifyDataSetChanged();
        }
    }

    void removeRefreshing(int channelId) {
        // Boxing selects remove(Object), so removeRefreshing(5) removes the id 5 and not the
        // element at index 5; it redraws even when the id was absent.
        mRefreshing.remove(Integer.valueOf(channelId));
        notifyDataSetChanged();
    }

    /**
     * An invalid position maps to -1, so the answer is true only if -1 was itself added as an id.
     */
    boolean isRefreshing(int position) {
        int channelId = getId(position);
        return mRefreshing.contains(channelId);
    }

    /**
     * Clears the set without notifying, then hides indicators directly on the given group's
     * children; tiles bound later also stay hidden because the set is empty.
     */
    void stopRefresh(ViewGroup views) {
        mRefreshing.clear();
        if (views != null && views.getChildCount() > 0) {
            final int count = views.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = views.getChildAt(i);
                if (child != null) {
                    View refresh = child.findViewById(R.id.podcast_grid_item_refreshing);
                    if (refresh != null) {
                        refresh.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the position of the first row with this id, or -1 when none matches or
     * there is no cursor.
     */
    int findById(int targetId) {
        Cursor c = getCursor();
        int ret = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                int channelId;
                do {
                    channelId = c.getInt(c.getColumnIndex("_id"));
                    if (targetId == channelId) {
                        ret = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        return ret;
    }

    /**
     * Matches on the _data column; targetUriString must be non-null since equals is called on it,
     * and rows with null _data never match.
     */
    int findByUri(String targetUriString) {
        Cursor c = getCursor();
        int ret = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                String uriString;
                do {
                    uriString = c.getString(
                            c.getColumnIndex("_data"));
                    if (targetUriString.equals(uriString)) {
                        ret = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        return ret;
    }

    /**
     * Load thumbnail for the Channel view, if data use is enabled or if the thumbnail is
     * previously cached. Otherwise, do nothing.
     *
     * @param res             The resources of current Activity context.
     * @param uri             The string of the Uri need to load.
     * @param imageView       The image view to set thumbnail to.
     * @param infoView        The overlay view passed on to the thumbnail setter.
     *
     * @return Return whether the thumbnail load was started
     */
    private boolean loadThumbnail(Resources res, String uri, ImageView imageView,
            RelativeLayout infoView) {
        boolean hasImage = false;
        // The guess comes from the name's extension, so a name ending in ".png" gives "image/png"
        // and an unknown extension gives null, replaced by the JPEG default.
        String mimeType = URLConnection.guessContentTypeFromName(uri);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MIMETYPE_DEFAULT;
        }

        BitmapManager bm = BitmapManager.getInstance();

        PodcastSettings settings = new PodcastSettings(imageView.getContext());
        boolean isDataUsageEnabled = settings.isDataUsageEnabled();
        // With data use turned off, a thumbnail is shown only if the bitmap manager already has a
        // cached bitmap for this URI, type and load option.
        if (isDataUsageEnabled || bm.isCacheExists(Uri.parse(uri), mimeType, mBitmapLoadOption)) {
            BindViewSetter.showThumbnail(bm, mBitmapLoadOption, uri, mimeType, res, imageView, null,
                    false, infoView);
            hasImage = true;
        }
        return hasImage;
    }

    /**
     * The holder for the channel views.
     */
    private static class ViewHolder {
        ImageView mThumbnail;
        TextView mTitle;
        TextView mNumOfEpisodes;
        TextView mBadge;
        View mIndicator;
        /**
         * The thumbnail URI last requested for this tile, or null when its row had none; bindView
         * compares it to skip reloading.
         */
        String mThumbnailUri;
        RelativeLayout mInfoView;
    }
}
