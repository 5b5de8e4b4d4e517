/*
 * Animates a ProgressBar from its progress at construction time to a new value over one second at
 * a constant rate, setting the bar's progress on each frame. The start value is read in the
 * constructor, so a change made to the bar after that is not taken as the start.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation
{
    private final ProgressBar progressBar;
    private final int offset;
    private final int target;

    public ProgressAnimation(ProgressBar progressBar, int newProgress)
    {
        this.progressBar = progressBar;
        // Starts from the bar's current progress.
        offset = progressBar.getProgress();
        target = newProgress;
        setDuration(1000);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        final float factor = getInterpolator().getInterpolation(interpolatedTime);
        // From 20 to 80, halfway (factor 0.5) sets 20 + 60 * 0.5 = 50; the cast truncates toward
        // zero.
        progressBar.setProgress((int) (offset + (target - offset) * factor));
    }
}
