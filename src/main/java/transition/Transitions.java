/*
 * Wraps TransitionManager.beginDelayedTransition, which must be called before the layout changes
 * it is to animate, in the same frame.
 */
package transition;

import android.transition.TransitionManager;
import android.view.ViewGroup;

/**
 * Short forms of the platform's transitions.
 */
public class Transitions {

    /**
     * The next layout change under sceneRoot (a new text, a view shown or hidden) is animated with
     * the default transition instead of appearing at once.
     */
    public static void beginDelayed(ViewGroup sceneRoot) {
        TransitionManager.beginDelayedTransition(sceneRoot);
    }
}
