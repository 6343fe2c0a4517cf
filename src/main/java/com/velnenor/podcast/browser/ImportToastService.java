/*
 * Shows a sticky overlay near the bottom of the screen while an OPML import runs through
 * UpdateServiceBridge, with a button that cancels the import. onCreate creates the bridge and adds
 * the overlay window, and onStartCommand reads the OpmlFile list from the intent and starts the
 * import with a completion listener. Both the completion listener and the cancel button end in
 * dismiss, which fades the toast out, removes the window and stops the service. onDestroy then
 * detaches the listener and releases the bridge.
 */
package com.velnenor.podcast.browser;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.opml.OpmlFile;

import java.util.ArrayList;

/**
 * Sticky toast shown while an OPML import runs, with a button to cancel the import
 */
public class ImportToastService extends Service {

    /**
     * Extra key under which onStartCommand expects a parcelable ArrayList of OpmlFile.
     */
    static final String OPML_LIST = "opml_list";
    private static final int ANIM_DURATION = 500;

    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private FrameLayout mLayout;
    private LinearLayout mStickyToast;
    private Button mCancelButton;
    private Context mContext = this;
    private UpdateServiceBridge mServiceBridge;
    private Handler mHandler = new Handler();
    /**
     * Set by dismiss before the fade-out is posted, so whichever comes first, import completion or
     * cancel, starts the dismissal and the other path sees the flag and does nothing.
     */
    private boolean mIsFinishing = false;

    private final IBinder mBinder = new ToastBinder();

    /**
     * A binder class which gives access to the service class
     */
    public class ToastBinder extends Binder {
        public ImportToastService getService() {
            return ImportToastService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("onBind: " + intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d("onRebind: " + intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("onUnbind: " + intent);
        // Set to true to get a call to onRebind
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceBridge = new UpdateServiceBridge(mContext);
        createView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ArrayList<OpmlFile> files = intent.getParcelableArrayListExtra(OPML_LIST);

        UpdateServiceBridge.IImportListener listener = new UpdateServiceBridge.IImportListener() {
            @Override
            public void onImportCompleted(boolean result) {
                // The listener detaches itself before dismissing; the result flag is not read, so
                // a finished import closes the toast whether or not it succeeded.
                mServiceBridge.setImportListener(null);
                if (!mIsFinishing) {
                    dismiss();
                }
            }
        };

        mServiceBridge.setImportListener(listener);
        mServiceBridge.startImport(files);

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service to resume the import.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
        if (mServiceBridge != null) {
            mServiceBridge.setImportListener(null);
            mServiceBridge.release();
        }
    }

    private void createView() {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        mLayout = new FrameLayout(getApplicationContext());
        mStickyToast = (LinearLayout) layoutInflater.inflate(R.layout.podcast_cancel_toast, null);

        mLayout.addView(mStickyToast);

        // A TYPE_TOAST window that is not focusable and not touch modal, so touches outside the
        // toast go to the windows behind it while the cancel button still gets its own taps.
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.BOTTOM;
        mWindowManager.addView(mLayout, mParams);

        AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
        fadein.setDuration(ANIM_DURATION);
        mStickyToast.setAnimation(fadein);

        mCancelButton = (Button) mLayout.findViewById(R.id.button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFinishing) {
                    // Cancels on the bridge before dismissing; mIsFinishing then stops the
                    // completion listener from starting a second dismissal.
                    mServiceBridge.cancelImport();
                    dismiss();
                }
            }
        });
    }

    private void dismiss() {
        mIsFinishing = true;
        // Posted through the handler created with the service, so the animation and removeView run
        // on that handler's thread whichever thread called dismiss.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
                fadeout.setDuration(ANIM_DURATION);
                fadeout.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        Logger.d("Out: onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Logger.d("Out: onAnimationEnd");
                        // The window is removed only once the fade-out has finished; stopSelf then
                        // leads to onDestroy, which releases the bridge.
                        mWindowManager.removeView(mLayout);
                        stopSelf();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mStickyToast.startAnimation(fadeout);
            }
        });
    }
}
