/*
 * Wraps one AdMobView in a frame for the gallery pager and picks the ad sizes from the orientation
 * at build time. The active flag records whether the page is in the pager, so refresh, which
 * rebuilds the ad view, knows whether to load at once. resume, pause and destroy pass the
 * lifecycle straight to the ad view, and the owner must call them because the page does not watch
 * the activity.
 */
package ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.AppConstants;
import cz.alvozo.computer.R;

import app.ui.AdEventListener;

/**
 * A page of the photo gallery that shows one ad, centred. The gallery keeps a few of these and
 * puts them into its pager again and again: activate when one is shown, deactivate when it leaves
 * the pager. A loaded ad stays loaded between showings.
 */
public class AdPageView extends FrameLayout implements AppConstants {
    private static final String AD_UNIT_ID = "/AD_NETWORK_ID/AD_UNIT_PATH/mobile_rectangle_1/gallery";
    /**
     * The first size is also the placeholder's. A tall ad fits only upright, a wide one only on
     * its side.
     */
    private static final AdSize[] PORTRAIT_SIZES = { AD_SIZE_300X250, AD_SIZE_300X600 };
    private static final AdSize[] LANDSCAPE_SIZES = { AD_SIZE_300X250, AD_SIZE_480X300 };

    private AdMobView adView;
    private boolean active = false;

    public AdPageView(Context context) {
        super(context);
        createAdView();
    }

    private void createAdView() {
        // Orientation is read only here, so after a turn the old sizes stay until refresh builds a
        // new view.
        AdSize[] sizes = Tools.isOrientationLandscape(getContext()) ? LANDSCAPE_SIZES : PORTRAIT_SIZES;
        adView = new AdMobView.Builder(getContext())
                .setAdUnitId(AD_UNIT_ID)
                .setAdSizes(sizes)
                .setPlaceholderSize(sizes[0])
                .setPlaceHolderColor(R.color.placeholder)
                .setEventListener(new AdEventListener())
                .build();

        // AdMobView sets its own size and margins; only the centring is added here.
        LayoutParams params = new LayoutParams((MarginLayoutParams) adView.getLayoutParams());
        params.gravity = Gravity.CENTER;
        addView(adView, params);
    }

    /**
     * The page is in the pager now: its ad loads unless it is loaded or loading already.
     */
    public void activate() {
        active = true;
        adView.requestReload();
    }

    public void deactivate() {
        // Only the flag changes; the ad view keeps its loaded ad for the next showing.
        active = false;
    }

    public boolean isLoaded() {
        return adView.isLoaded();
    }

    public void resume() {
        adView.onResume();
    }

    public void pause() {
        adView.onPause();
    }

    public void destroy() {
        adView.onDestroy();
    }

    /**
     * After a turn of the screen the ad is built again with the sizes that fit the new
     * orientation, and loads at once if the page is shown.
     */
    public void refresh() {
        // The old view is destroyed and removed before the new one is built, so the frame never
        // holds two ad views, and the new one starts unloaded.
        adView.onDestroy();
        removeView(adView);
        createAdView();
        // A page that is not in the pager waits for activate before it loads.
        if (active)
            adView.requestReload();
    }
}
