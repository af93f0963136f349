// Stand-in for Google Play services' com.google.android.gms.ads.AdView: no ad server here;
// loadAd shows a plain placeholder banner ("Ad" on a coloured strip) and reports onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. Empty (no size) until {@link #loadAd} is called; then, on the main thread, it
 * shows a placeholder banner as wide as its parent allows and as high as its {@link AdSize}
 * says, and tells its {@link AdListener} onAdLoaded (a listener set right after loadAd hears
 * it). While paused, a load waits for resume. {@link #destroy} removes the banner and drops any
 * load still pending.
 */
public final class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private static final int BANNER_COLOR = Color.rgb(0xFF, 0xC1, 0x07);

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private TextView mBanner;
    private boolean mPaused;
    private boolean mLoadWaiting;
    private boolean mDestroyed;

    private final Runnable mDeliverAd = new Runnable() {
        @Override
        public void run() {
            if (mDestroyed) {
                return;
            }
            if (mPaused) {
                mLoadWaiting = true;
                return;
            }
            if (mBanner == null) {
                mBanner = new TextView(getContext());
                mBanner.setText("Ad");
                mBanner.setGravity(Gravity.CENTER);
                mBanner.setTextColor(Color.BLACK);
                mBanner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mBanner.setBackgroundColor(BANNER_COLOR);
                addView(mBanner, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        if (mAdSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        mAdSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /** Shows the placeholder banner and reports onAdLoaded, both posted to the main thread. */
    public void loadAd(AdRequest adRequest) {
        if (mAdSize == null || mAdUnitId == null) {
            throw new IllegalStateException(
                    "The ad size and ad unit ID must be set before loadAd is called.");
        }
        if (mDestroyed) {
            return;
        }
        Log.i(TAG, "Placeholder ad for unit " + mAdUnitId + " (" + mAdSize + ", test devices "
                + adRequest.testDevices() + ")");
        mMainHandler.removeCallbacks(mDeliverAd);
        mMainHandler.post(mDeliverAd);
    }

    /** A load that comes due while paused waits for {@link #resume}. */
    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (mLoadWaiting && !mDestroyed) {
            mLoadWaiting = false;
            mMainHandler.post(mDeliverAd);
        }
    }

    /** Drops a pending load and removes the banner; the view stays attached but empty. */
    public void destroy() {
        mDestroyed = true;
        mLoadWaiting = false;
        mMainHandler.removeCallbacks(mDeliverAd);
        removeAllViews();
        mBanner = null;
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBanner == null || mAdSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = mAdSize.heightInPixels(getContext());
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
