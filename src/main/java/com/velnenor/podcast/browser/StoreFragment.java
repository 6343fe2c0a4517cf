/*
 * Hosts the podcast store web page in a WebView and connects it to the app. The page calls native
 * code through the MediaGoHandle bridge to subscribe to feeds, open sites, switch screens, and
 * read or set back-button and welcome-dialog state; subscriptions go through UpdateServiceBridge,
 * and PodcastUpdateService is started in onCreate. After each error-free page load, the subscribed
 * channel list is read from PodcastProvider off the main thread and pushed into the page as a
 * script. Connectivity broadcasts, received only between onResume and onPause, drive a delayed
 * network error dialog whose retry and cancel choices reload, wait for a connection, or finish the
 * activity.
 */
package com.velnenor.podcast.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;
import android.widget.Toast;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.dialog.NetworkErrorDialog;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreFragment extends WebViewFragment {

    public static final String TAG = "store_fragment";

    /**
     * Wait, in milliseconds, between starting a subscription from the list and switching to
     * BrowserActivity.
     */
    private static final long DELAY_MILLIS_SUBSCRIBE = 700;
    /**
     * A lost connection must persist for this same 700 ms before the error dialog is shown, so a
     * drop that recovers within that time shows nothing.
     */
    private static final long DELAY_MILLIS_NETWORK_ERROR = DELAY_MILLIS_SUBSCRIBE;
    private static final int MSG_ID_NETWORK_ERROR = 0x01;

    private static final String SCRIPT_BACK = "javascript:mobileBackButtonClicked()";
    /**
     * Filled with a function name supplied by the page and a boolean; for callback cb and true it
     * yields javascript:cb(true).
     */
    private static final String SCRIPT_CALLBACK = "javascript:%s(%s)";
    /**
     * Filled with the comma-joined channel list that RegisterTask builds.
     */
    private static final String SCRIPT_REGISTER =
            "javascript:window.podcast.mgClient.registerSubscribedPodcasts('%s')";

    private static final String NETWORK_ERROR_DIALOG_TAG = "network_error_dialog";

    /**
     * Both handlers bind to the thread that creates the fragment, so runnables posted from the
     * JavaScript bridge thread run on that thread, where the WebView can be used.
     */
    private final Handler mDirectHandler = new Handler();
    @SuppressLint("HandlerLeak")
    private final Handler mMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (getActivity() != null && !isDetached()) {
                // This fragment is ready to handle the message.
                Runnable runnable = (Runnable) msg.obj;
                mDirectHandler.post(runnable);
            }
        }
    };

    /**
     * True only between onResume and onPause; error dialogs are shown only while it is set.
     */
    private boolean mIsActive = false;
    /**
     * Set by the page through SetBackButtonIntercepted and cleared on every reload, since a
     * freshly loaded page has not asked for it yet.
     */
    private boolean mIsBackIntercepted;
    /**
     * Becomes true the first time the page calls IsWelcomeDialogVisible and is never reset; until
     * then, reconnecting does not dismiss the error dialog and cancelling it finishes the
     * activity.
     */
    private boolean mIsInitialized;
    private ProgressDialog mDialog;
    private WebView mWebView;
    private UpdateServiceBridge mServiceBridge;

    /**
     * Error code of the last failed load, or null when there is none; set in onReceivedError and
     * cleared only by a retry, and while it is set a finished page stays hidden.
     */
    private Integer mError;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().startService(new Intent(getActivity(), PodcastUpdateService.class));
        mServiceBridge = new UpdateServiceBridge(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupWebView has to run before reload, which calls loadUrl on mWebView.
        setupWebView();
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
        // Registering also runs an immediate connectivity check, so a device found offline on
        // resume gets a delayed error check queued.
        registerConnectivityReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
        // No broadcasts arrive while paused, but a check already queued in mMsgHandler can still
        // fire; it then shows nothing because isActive is false.
        unregisterConnectivityReceiver();
    }

    @Override
    public void onDestroy() {
        // Takes the WebView out of its view parent before the superclass onDestroy destroys it.
        if (mWebView != null) {
            if (mWebView.getParent() != null && (mWebView.getParent() instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                parent.removeView(mWebView);
            }
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mServiceBridge != null) {
            mServiceBridge.release();
        }
        super.onDestroy();
    }

    /**
     * Returns true after running the page's mobileBackButtonClicked function when the page has
     * asked to handle back itself; false leaves back handling to the caller.
     */
    boolean onBackPressed() {
        boolean handled = false;
        if (mIsBackIntercepted) {
            mWebView.loadUrl(SCRIPT_BACK);
            handled = true;
        }
        return handled;
    }

    void reload() {
        mIsBackIntercepted = false;
        mWebView.loadUrl(StoreUriFactory.getStoreUri());
    }

    private boolean isActive() {
        return mIsActive;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        mWebView = getWebView();
        // Kept hidden until a load finishes without an error.
        mWebView.setVisibility(View.INVISIBLE);
        // The page reaches the bridge as window.MediaGoHandle.
        mWebView.addJavascriptInterface(new MediaGoHandle(this), "MediaGoHandle");

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = mWebView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Fixes text zoom at 100 percent so the page ignores the system font size setting.
        settings.setTextZoom(100);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (getActivity() == null) {
                    Logger.d("activity is null");
                } else if (mDialog == null) {
                    mDialog = new ProgressDialog(getActivity());
                    mDialog.setMessage(getString(R.string.podcast_loading_txt));

                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the loading dialog closes the whole activity.
                            getActivity().finish();
                        }
                    });
                    mDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page that finishes after a recorded error stays hidden and receives no channel
                // list.
                if (mError == null) {
                    mWebView.setVisibility(View.VISIBLE);
                    registerSubscribedPodcasts();
                }
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Recorded so that onPageFinished keeps the view hidden and a later retry knows it
                // has to reload.
                mError = errorCode;
                mWebView.setVisibility(View.INVISIBLE);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                showNetworkErrorDialog();
            }

        });
    }

    private void showNetworkErrorDialog() {
        // Shown only while attached and resumed; if a dialog with this tag is already showing, it
        // is kept instead of a second one being stacked on top.
        if (getActivity() != null && !isDetached() && isActive()) {
            NetworkErrorDialog dialog =
                    (NetworkErrorDialog) getFragmentManager().findFragmentByTag(
                            NETWORK_ERROR_DIALOG_TAG);
            if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
                dialog = NetworkErrorDialog.newInstance(new NetworkErrorDialog.IListener() {

                    @Override
                    public void onClick(boolean retried) {
                        if (getActivity() != null && !isDetached() && getView() != null) {
                            if (retried) {
                                // Reloads only if the page never initialized or the last load
                                // failed; in every case the connectivity check then runs, which
                                // dismisses the dialog when online or queues another check when
                                // offline.
                                if (!mIsInitialized || mError != null) {
                                    mError = null;
                                    reload();
                                }
                                onConnectivityChanged();
                            } else {
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (mIsInitialized) {
                            // Wait for the user to reconnect
                            onConnectivityChanged();
                        } else {
                            // Should not use the back with an invalid session.
                            getActivity().finish();
                        }
                    }
                });
                dialog.show(getFragmentManager(), NETWORK_ERROR_DIALOG_TAG);
            }
        }
    }

    private void dismissNetworkErrorDialog() {
        // Dismisses only after the page has initialized; before that the dialog stays until the
        // user chooses.
        if (getActivity() != null && !isDetached() && mIsInitialized) {
            NetworkErrorDialog dialog =
                    (NetworkErrorDialog) getFragmentManager().findFragmentByTag(
                            NETWORK_ERROR_DIALOG_TAG);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onConnectivityChanged() {
        if (getActivity() != null) {
            // Online: any error dialog is dismissed. Offline: at most one delayed check is queued,
            // and if the device is still offline 700 ms later the dialog is shown.
            boolean isConnected = ConnectivityChecker.isConnected(getActivity());
            Logger.d("onConnectivityChanged: " + isConnected);
            if (isConnected) {
                dismissNetworkErrorDialog();
            } else if (mMsgHandler.hasMessages(MSG_ID_NETWORK_ERROR)) {
                Logger.d("onConnectivityChanged: network error already requested");
            } else {
                mMsgHandler.sendMessageDelayed(
                        mMsgHandler.obtainMessage(MSG_ID_NETWORK_ERROR, new Runnable() {

                            @Override
                            public void run() {
                                // Checked again at delivery, so a connection restored during the
                                // delay shows no dialog.
                                if (getActivity() != null
                                        && !ConnectivityChecker.isConnected(getActivity())) {
                                    showNetworkErrorDialog();
                                }
                            }
                        }), DELAY_MILLIS_NETWORK_ERROR);
            }
        }
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mConnectivityReceiver, filter);
        onConnectivityChanged();
    }

    private void unregisterConnectivityReceiver() {
        getActivity().unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Each CONNECTIVITY_ACTION broadcast reruns the same check used on resume.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }

    };

    private static class MediaGoHandle {
        private final StoreFragment mFragment;

        private MediaGoHandle(StoreFragment fragment) {
            mFragment = fragment;
        }

        @JavascriptInterface
        public void SubscribeToFeed(String url) {
            Logger.d("SubscribeToFeed: " + url);
            PodcastTracker.getInstance().trackEvent("action", "subscribe_from_list");
            mFragment.mServiceBridge.startSubscribe(url);
            Toast.makeText(mFragment.getActivity(), R.string.podcast_toast_subscription_txt,
                    Toast.LENGTH_LONG).show();
            // Switches to BrowserActivity after 700 ms unless the fragment has been detached by
            // then.
            mFragment.mDirectHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mFragment.isDetached()) {
                        moveToMyPodcasts();
                    }
                }
            }, DELAY_MILLIS_SUBSCRIBE);
        }

        @JavascriptInterface
        public void ValidateFeedUrl(final String url, final String callback) {
            Logger.d("ValidateFeedUrl: " + url);
            PodcastTracker.getInstance().trackEvent("action", "subscribe_from_url");
            // An invalid URL starts no subscription and answers the page at once with true, which
            // marks failure.
            if (!URLUtil.isValidUrl(url)) {
                Logger.d("invalid url: " + url);
                mFragment.mDirectHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!mFragment.isDetached() && mFragment.getView() != null) {
                            mFragment.mWebView.loadUrl(String.format(Locale.US, SCRIPT_CALLBACK,
                                    callback, String.valueOf(true)));
                        }
                    }
                });
            } else {
                // The listener removes itself on its first completion; on success it first moves
                // to BrowserActivity, and the page callback always receives the negated result, so
                // success yields javascript:cb(false) for callback cb.
                mFragment.mServiceBridge.setListener(new UpdateServiceBridge.SubscribeListener() {

                    @Override
                    public void onSubscribeCompleted(boolean result) {
                        mFragment.mServiceBridge.setListener(null);
                        if (!mFragment.isDetached() && mFragment.getView() != null) {
                            if (result) {
                                moveToMyPodcasts();
                            }
                            mFragment.mWebView.loadUrl(String.format(Locale.US, SCRIPT_CALLBACK,
                                    callback, String.valueOf(!result ? true : false)));
                        }

                    }
                });
                mFragment.mServiceBridge.startSubscribe(url);
                Toast.makeText(mFragment.getActivity(), R.string.podcast_toast_subscription_txt,
                        Toast.LENGTH_LONG).show();
            }
        }

        private void moveToMyPodcasts() {
            if (mFragment != null) {
                Activity activity = mFragment.getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, BrowserActivity.class);
                    // REORDER_TO_FRONT brings an existing BrowserActivity instance forward instead
                    // of stacking a new one; the INIT_SETTING extra is set to true.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("com.velnenor.podcast.extra.INIT_SETTING", true);
                    mFragment.startActivity(intent);
                    PodcastTracker.getInstance().trackPageView("store_subscribe");
                }
            }

        }

        @JavascriptInterface
        public void OpenFeedWebsite(String websiteUrl) {
            Logger.d("OpenFeedWebsite: " + websiteUrl);
            // Opens the address given by the page in whichever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
            mFragment.startActivity(intent);
        }

        @JavascriptInterface
        public void LaunchSomcPodcastApp() {
            Intent intent = new Intent(mFragment.getActivity(), BrowserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mFragment.startActivity(intent);
        }

        @JavascriptInterface
        public void ReloadHomePage() {
            // Posted because the bridge thread must not touch the WebView; reload also clears back
            // interception.
            mFragment.mDirectHandler.post(new Runnable() {

                @Override
                public void run() {
                    mFragment.reload();
                }
            });
        }

        @JavascriptInterface
        public boolean IsBackButtonIntercepted() {
            // Read and written from the bridge thread, while onBackPressed reads the same field on
            // the main thread.
            return mFragment.mIsBackIntercepted;
        }

        @JavascriptInterface
        public void SetBackButtonIntercepted(boolean intercept) {
            mFragment.mIsBackIntercepted = intercept;
        }

        @JavascriptInterface
        public boolean IsWelcomeDialogVisible() {
            Logger.d("IsWelcomeDialogVisible");
            // Defaults to true when the fragment has no activity to read settings from.
            boolean visible = true;
            // Calling this marks the page as initialized, which changes how the network error
            // dialog behaves on reconnect and on cancel.
            mFragment.mIsInitialized = true;
            Context context = mFragment.getActivity();
            if (context != null) {
                PodcastSettings settings = new PodcastSettings(context);
                visible = settings.getShowWelcome();
            }
            return visible;
        }

        @JavascriptInterface
        public void SetWelcomeDialogVisible(boolean visible) {
            Logger.d("SetWelcomeDialogVisible: " + visible);
            Context context = mFragment.getActivity();
            // Without an activity, the value is not stored.
            if (context != null) {
                PodcastSettings settings = new PodcastSettings(context);
                settings.setShowWelcome(visible);
            }
        }
    }

    /**
     * Runs after each load that finishes with no recorded error.
     */
    private void registerSubscribedPodcasts() {
        new RegisterTask().execute();
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when there are no channels, and onPostExecute then loads nothing.
            String s = null;
            List<String> channels = getSubscribedChannels();
            if (!channels.isEmpty()) {
                StringBuffer buf = new StringBuffer();
                for (String channel : channels) {
                    buf.append(channel + ",");
                }
                // Drops the trailing comma: channels a and b give "a,b," and then "a,b", so the
                // script calls registerSubscribedPodcasts('a,b').
                buf.deleteCharAt(buf.length() - 1);
                s = String.format(Locale.US, SCRIPT_REGISTER, buf.toString());
            }
            return s;
        }

        private List<String> getSubscribedChannels() {
            List<String> channels = new ArrayList<String>();
            Activity activity = getActivity();
            if (activity != null) {
                String[] projection = new String[] {
                    "_data",
                    "title"
                };
                // Collects each channel's _data value in the provider's order; the list is empty
                // if the fragment has no activity or the query returns null.
                Cursor c = activity.getContentResolver().query(PodcastProvider.getChannelsUri(),
                        projection, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String uriString = c.getString(c.getColumnIndex("_data"));
                        channels.add(uriString);
                    }
                    c.close();
                }
            }

            return channels;
        }

        @Override
        protected void onPostExecute(String script) {
            // Skipped when there is nothing to register or when the fragment's view is gone by the
            // time the background work ends.
            if (!TextUtils.isEmpty(script) && !isDetached() && getView() != null) {
                mWebView.loadUrl(script);
            }
        }
    }

}
