package com.velnenor.podcast.browser;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.utils.StringConverter;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;

import java.io.File;

/**
 * Adapter to use with a CursorLoader
 */
public class EpisodeListAdapter extends CursorAdapter {

    public interface IListener {

        /**
         * Called when a database list item is clicked
         *
         * @param position position of the item that has been clicked
         */
        public void onListItemClick(int position);

        /**
         * Called when the context menu button of an item is clicked
         */
        public void onContextMenuButtonClick(View view);

    }

    private static final String TITLE_FONT_NAME = "sans-serif-light";

    private static final String[] PROJECTION = {
            "_id",
            "class",
            "title",
            "_data",
            "date",
            "description",
            "mimetype",
            "status",
            "is_played",
    };

    private View.OnClickListener mClickListener = null;
    private final LayoutInflater mInflater;
    private final IListener mListener;

    /**
     * View holder to reference objects in a unique view.
     */
    private static class ViewHolder {
        TextView mTitle;
        ImageView mType;
        TextView mPubDate;
        TextView mDescription;
        TextView mAction;
        View mContextMenuButton;
        public int mPosition;
    }

    /**
     * Constructor of the object
     *
     * @param context Context of the application
     * @param listener Listener to listen for clicks
     */
    public EpisodeListAdapter(final Context context, final IListener listener) {
        // The adapter starts with no cursor and gets one later from the loader.
        // FLAG_REGISTER_CONTENT_OBSERVER makes it react when the cursor's data changes.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @SuppressLint("InflateParams")
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.podcast_episode_listitem, null);
        ViewHolder holder = new ViewHolder();

        holder.mTitle = (TextView) view.findViewById(R.id.podcast_list_item_title);
        holder.mType = (ImageView) view.findViewById(R.id.podcast_list_item_type);
        holder.mPubDate = (TextView) view.findViewById(R.id.podcast_list_item_pubdate);
        holder.mDescription = (TextView) view.findViewById(R.id.podcast_list_item_description);
        holder.mAction = (TextView) view.findViewById(R.id.podcast_list_item_action);
        holder.mContextMenuButton = view.findViewById(R.id.podcast_list_item_context_menu);
        // Views are recycled, so bindView sets the position again for each row it binds. The
        // shared click listener reads it from the tag when the click happens.
        holder.mPosition = cursor.getPosition();
        view.setTag(holder);

        // A single listener serves every row because it finds the row through the clicked view's
        // tag. It is only attached when the inflated root is focusable.
        if (view.isFocusable()) {
            if (mClickListener == null) {
                mClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (mListener != null) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            mListener.onListItemClick(holder.mPosition);
                        }
                    }
                };
            }
            view.setOnClickListener(mClickListener);
        }

        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context,
     *      android.database.Cursor)
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            // Reset every field first. A recycled row with no date, description or known class
            // must not keep the previous row's values.
            holder.mTitle.setText(null);
            holder.mType.setVisibility(View.GONE);
            holder.mPubDate.setText(null);
            holder.mPubDate.setVisibility(View.GONE);
            holder.mDescription.setText(null);
            holder.mDescription.setVisibility(View.GONE);

            // default action text, overwritten below if needed
            holder.mAction.setText(R.string.podcast_tap_stream_txt);

            // set data title or fall back to data path
            final String title = cursor.getString(cursor
                    .getColumnIndex("title"));
            if (!TextUtils.isEmpty(title)) {
                holder.mTitle.setText(title);
            } else {
                // If the title is null or empty, the title shows the _data path or URL instead.
                final String data = cursor.getString(cursor
                        .getColumnIndex("_data"));
                holder.mTitle.setText(data);
            }

            // set pubdate
            long pubDateLong = cursor.getLong(cursor
                    .getColumnIndex("date"));
            final String pubDate = StringConverter.convertDateString(context, pubDateLong);
            if (!TextUtils.isEmpty(pubDate)) {
                holder.mPubDate.setVisibility(View.VISIBLE);
                holder.mPubDate.setText(pubDate);
            }

            // set description
            final String description = cursor.getString(cursor
                    .getColumnIndex("description"));
            if (!TextUtils.isEmpty(description)) {
                holder.mDescription.setVisibility(View.VISIBLE);
                holder.mDescription.setText(description);
            }

            // determine if item is marked as unread - if it's downloaded
            final int isPlayed = cursor.getInt(cursor
                    .getColumnIndex("is_played"));
            String status = cursor.getString(cursor
                    .getColumnIndex("status"));
            // An episode counts as unread only if is_played is 0 and its status is "downloaded".
            // An unplayed episode that can only be streamed is never shown in bold.
            final boolean isUnread = isPlayed == 0 && isDownloaded(status);

            final String fontName = TITLE_FONT_NAME;
            if (isUnread) {
                // bold title for unread episodes
                holder.mTitle.setTypeface(Typeface.create(fontName, Typeface.BOLD));
            } else {
                // normal style otherwise
                holder.mTitle.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            }

            // determine type and set icon
            final String cls = cursor.getString(cursor
                    .getColumnIndex("class"));
            // Any class other than "audio" or "video" keeps the icon hidden from the reset above.
            if (isAudio(cls)) {
                holder.mType.setVisibility(View.VISIBLE);
                if (isUnread) {
                    holder.mType.setImageResource(R.drawable.podcast_episodeview_musicnotes_new_icn);
                } else {
                    holder.mType
                            .setImageResource(R.drawable.podcast_episodeview_musicnotes_icn);
                }
            } else if (isVideo(cls)) {
                holder.mType.setVisibility(View.VISIBLE);
                if (isUnread) {
                    holder.mType.setImageResource(R.drawable.podcast_episodeview_film_new_icn);
                } else {
                    holder.mType.setImageResource(R.drawable.podcast_episodeview_film_icn);
                }
            }

            // The default text is the streaming hint; only downloaded episodes switch to the local
            // playback text.
            if (isDownloaded(status)) {
                holder.mAction.setText(R.string.podcast_tap_local_playback_txt);
            }

            if (mListener != null) {
                holder.mContextMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole row view rather than the button, so the listener can
                        // tell which row was used.
                        mListener.onContextMenuButtonClick(view);
                    }
                });
            }
            // Keeps the tag position in step with the row this recycled view now shows.
            holder.mPosition = cursor.getPosition();
        }
    }

    /**
     * Get the {@link CursorLoader} for this adapter
     *
     * @param context the context used when creating CursorLoader
     * @param feedId feed id
     * @param sortOrder the sort order. If empty the stored user preference will be used
     * @return {@link CursorLoader} for this adapter
     */
    /* package */CursorLoader getCursorLoader(final Context context, final int feedId,
            final String sortOrder) {
        final String order;
        // A null or empty sortOrder falls back to the order saved in the user's settings.
        if (TextUtils.isEmpty(sortOrder)) {
            PodcastSettings settings = new PodcastSettings(context);
            order = settings.getEpisodeSortOrder().toSortOrderString();
        } else {
            order = sortOrder;
        }
        final Uri uri = PodcastProvider.getEpisodesUri(feedId);

        // The projection must include every column that bindView and the getters look up by name.
        // A column left out gives index -1 from getColumnIndex.
        return new CursorLoader(context, uri, PROJECTION, null, null, order);
    }

    /**
     * Get the real database _ID for the episode from the selected position
     *
     * @param selectedPosition selected position
     * @return the _ID or -1
     */
    /* package */int getId(final int selectedPosition) {
        return getInt(selectedPosition, "_id");
    }

    /* package */String getTitle(final int selectedPosition) {
        return getString(selectedPosition, "title");
    }

    /* package */String getData(final int selectedPosition) {
        return getString(selectedPosition, "_data");
    }

    /* package */Uri getUri(final int selectedPosition) {
        final String data = getString(selectedPosition, "_data");

        Uri uri;
        if (URLUtil.isValidUrl(data)) {
            uri = Uri.parse(data);
        } else {
            uri = Uri.fromFile(new File(data));
        }
        return uri;
    }

    /* package */String getType(final int selectedPosition) {
        return getString(selectedPosition, "mimetype");
    }

    /*
     * package*/String getClass(final int selectedPosition) {
        return getString(selectedPosition, "class");
    }

    /* package */boolean isSupportedType(final int selectedPosition) {
        final String cls = getClass(selectedPosition);
        // Every class except "other" counts as supported, including a null class.
        return !"other".equals(cls);
    }

    /* package */boolean isDownloadable(final int selectedPosition) {
        final String status = getString(selectedPosition,
                "status");

        return isDownloadable(status);
    }

    /* package */boolean isDownloading(final int selectedPosition) {
        final String status = getString(selectedPosition,
                "status");

        return isDownloading(status);
    }

    /* package */boolean isDownloaded(final int selectedPosition) {
        String status = getString(selectedPosition,
                "status");

        return isDownloaded(status);
    }

    /* package */boolean isUnplayed(final int selectedPosition) {
        final int isPlayed = getInt(selectedPosition,
                "is_played");
        return isPlayed == 0;
    }

    /**
     * Update the isPlayed status of the file at the specified position
     *
     * @param context The context to return the content resolver
     * @param selectedPosition The position of the file to update
     * @param statusTo Value to update to (true=1, false=0)
     */
    /* package */void updateStatus(final Context context, final int selectedPosition,
            final boolean statusTo) {
        final int id = getId(selectedPosition);
        // getInt returns -1 when there is no cursor or the position is gone, and that case skips
        // the update.
        if (id >= 0) {
            // The provider update runs off the UI thread.
            AsyncTask<Void, Void, Void> updateAsyncTask = new UpdateAsyncTask(context, id, statusTo);
            updateAsyncTask.execute();
        }
    }

    /**
     * get the integer the cursor has at the specific position for a specific column
     *
     * @param position position to get the value for
     * @param column the column to get the value for
     * @return the found value
     */
    private int getInt(final int position, final String column) {
        // Returns -1 when there is no cursor or the position cannot be reached.
        int ret = -1;
        final Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            ret = cursor.getInt(cursor.getColumnIndex(column));
        }
        return ret;
    }

    /**
     * get the string the cursor has at the specific position for a specific column
     *
     * @param position position to get the value for
     * @param column the column to get the value for
     * @return the found value
     */
    private String getString(final int position, final String column) {
        // Returns null when there is no cursor or the position cannot be reached.
        String ret = null;
        final Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            ret = cursor.getString(cursor.getColumnIndex(column));
        }
        return ret;
    }

    private boolean isAudio(String cls) {
        return "audio".equals(cls);
    }

    private boolean isVideo(String cls) {
        return "video".equals(cls);
    }

    private boolean isDownloadable(final String status) {
        // Both "online" and "pending" episodes can still be downloaded.
        return "online".equals(status)
                || "pending".equals(status);
    }

    private boolean isDownloading(final String status) {
        return "downloading".equals(status);
    }

    private boolean isDownloaded(final String status) {
        return "downloaded".equals(status);
    }

    /**
     * Async task to update the is_played column to the passed value
     */
    private static class UpdateAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final int mId;
        private final boolean mIsPlayed;

        /**
         * Class wide constructor
         *
         * @param context Context to use when getting the content resolver
         * @param id Entry ID to update
         * @param isPlayed Value to update to (true=1, false = 0)
         */
        public UpdateAsyncTask(Context context, int id, boolean isPlayed) {
            // doInBackground needs the context's content resolver, so a null context is rejected
            // here rather than failing later on the worker thread.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            mContext = context;
            mId = id;
            mIsPlayed = isPlayed;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Uri uri = PodcastProvider.getEpisodeUri(mId);
            final ContentValues updateValues = new ContentValues();

            // The boolean is stored as 1 or 0 because isUnplayed and bindView compare is_played
            // with 0.
            if (mIsPlayed) {
                updateValues.put("is_played", PodcastProvider.TRUE);
            } else {
                updateValues.put("is_played", PodcastProvider.FALSE);
            }

            mContext.getContentResolver().update(uri, updateValues, null, null);
            return null;
        }
    }
}
