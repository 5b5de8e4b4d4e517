/*
 * An indeterminate spinning ProgressBar tinted with the circle_progress color, applied in its only
 * constructor so every inflated instance shows that color.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cz.alvozo.computer.R;

public class CircleProgressBar extends ProgressBar {

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle();
	}

	private void applyStyle() {
		setIndeterminate(true);
		final int color = ContextCompat.getColor(getContext(), R.color.circle_progress);
		getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

}
