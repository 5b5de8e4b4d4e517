/*
 * Holds one video cell whose thumbnail frame is sized from the screen width in the constructor,
 * and which reports clicks on its selector, together with the thumbnail view, to the listener set
 * on it.
 */
package app.home.cells;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.Article2;
import app.article2.AppActions;
import app.ui.ImageSetter;

import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private final TextView titleView;
	private final ImageView thumbnail;
	private final View rootView;

	private static final int smallMargin  = (int) (Resources.getSystem().getDisplayMetrics().density * 8f);
	private static final int largeMargin = (int) (Resources.getSystem().getDisplayMetrics().density * 16f);

	public static VideoHolder create(LayoutInflater inflater, ViewGroup parent) {
		View rootView = inflater.inflate(R.layout.cell_video, parent, false);
		return new VideoHolder(rootView);
	}

	private VideoHolder(View root) {
		super(root);
		AppActions.setupView(root);
		Context ctx = root.getContext();

		// image frame sized from the screen width with a 640:360 ratio
		int width = (int) (Tools.getScreenWidth(ctx) * 0.45f) - (int) ctx.getResources().getDimension(R.dimen.dp_10);
		// Multiplying before dividing keeps the integer ratio close: 45% of a 1080 px screen is
		// 486, and with a 27 px dimension the width is 459, so the height is 360 * 459 / 640 =
		// 258.
		int height = 360 * width / 640;
		View imageFrame = root.findViewById(R.id.image_panel);
		imageFrame.getLayoutParams().width = width;
		imageFrame.getLayoutParams().height = height;

		rootView = root;
		thumbnail = root.findViewById(R.id.image);
		titleView = root.findViewById(R.id.title);

		// Measuring with unspecified specs gives the content a measured height, which the selector
		// then copies so it covers the content exactly.
		root.measure(0, 0);

		View content = root.findViewById(R.id.content);
		View selector = root.findViewById(R.id.selector);
		selector.getLayoutParams().height = content.getMeasuredHeight();
		// Only the selector takes clicks, not the root.
		selector.setOnClickListener(this);
	}

	private ImageSetter listener;
	private Article2 video;

	public VideoHolder setListener(ImageSetter listener) {
		this.listener = listener;
		return this;
	}

	public void bind(Article2 video) {
		this.video = video;
		titleView.setText(video.getTitle());
		Image.set(video.getImage()).to(thumbnail);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// video is null until bind() has run, and the listener receives whatever is held.
			listener.onVideoClick(video, thumbnail);
		}
	}
}
