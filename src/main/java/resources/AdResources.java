package resources;

import cz.alvozo.computer.R;

/**
 * Resources of the app that the ad views in cz.dornetix.ads take.
 */
public final class AdResources {

    /**
     * Dimension resource: the margin above and below an ad view.
     */
    public static final int MARGIN = R.dimen.ad_margin;
}
