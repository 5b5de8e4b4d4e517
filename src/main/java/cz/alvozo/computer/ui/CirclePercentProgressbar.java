/*
 * Draws a ring: a full background circle, then a clockwise arc from the top whose length follows
 * progress, stored in hundredths of a percent (0 to 10000). It can also show the whole percent in
 * a label. setup must run before the first draw, because it creates the paint and bounds, and it
 * needs existing layout params. setPercent either sets the value directly or animates it over 500
 * ms from the current value.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.alvozo.computer.R;

public class CirclePercentProgressbar extends View {
	private Paint paint;
	private int bgColor, fillColor;
	private RectF bounds;
	private TextView label;
	private int progress;

	public CirclePercentProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * value is in hundredths, so 4250 shows 42 in the label.
	 */
	private void updateProgress(int value) {
		progress = value;
		if(label != null) {
			final Resources res = label.getResources();
			label.setText(res.getString(R.string.percent_value, value / 100));
		}
		invalidate();
	}

	public void setup(TextView labelView, int size) {
		label = labelView;
		getLayoutParams().width = size;
		getLayoutParams().height = size;
		final float strokeW = getResources().getDimension(R.dimen.circle_percent_progress_stroke);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeW);
		paint.setStyle(Paint.Style.STROKE);
		bgColor = ContextCompat.getColor(getContext(), R.color.circle_percent_progress_bg);
		fillColor =  ContextCompat.getColor(getContext(), R.color.circle_percent_progress_fill);
		// Inset by the stroke width so the stroke is not clipped at the edges.
		bounds = new RectF(strokeW, strokeW, size - strokeW, size - strokeW);
	}

	public void setPercent(int value, boolean animate) {
		if(animate) {
			final ProgressAnimation animation = new ProgressAnimation(this, value * 100);
			startAnimation(animation);
		} else {
			updateProgress(value * 100);
		}
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(bgColor);
		canvas.drawArc(bounds, -90, 360, false, paint);

		// For example, progress 2500 gives 90 degrees, a quarter ring.
		final float endAngle = 360f * progress / 10000;
		paint.setColor(fillColor);
		canvas.drawArc(bounds, -90, endAngle, false, paint);
	}

	private static class ProgressAnimation extends Animation {
		private int startValue, endValue;
		private CirclePercentProgressbar target;

		ProgressAnimation(CirclePercentProgressbar target, int value) {
			this.target = target;
			startValue = target.getProgress();
			endValue = value;
			setDuration(500);
			setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			final float progress = getInterpolator().getInterpolation(interpolatedTime);
			// Linear interpolation, for example from 0 to 5000 at time 0.5 gives 2500.
			final int newValue = (int) (startValue + (endValue - startValue) * progress);
			target.updateProgress(newValue);
		}

	}
}
