/*
 * Shows a banner image whose click handling is supplied by the caller through setClickListener.
 * bindImage sizes the image from the screen width before it loads the URL.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class BannerHolder extends RecyclerView.ViewHolder {
	private final ImageView image;
	private final View selector;

	private BannerHolder(View root) {
		super(root);
		image = root.findViewById(R.id.image);
		selector = root.findViewById(R.id.selector);
	}

	public static BannerHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new BannerHolder(inflater.inflate(R.layout.cell_banner, parent, false));
	}

	public void setClickListener(View.OnClickListener clickListener) {
		selector.setOnClickListener(clickListener);
	}

	/**
	 * The height is the screen width minus the left padding counted twice, scaled by 300/640 in
	 * integer math. Multiplying before dividing keeps precision. For example, a 1080 px screen
	 * with 20 px padding gives 1040 * 300 / 640 = 487.
	 */
	public void bindImage(String imageUrl) {
		// banner keeps a 640:300 aspect ratio
		image.getLayoutParams().height = (Tools.getScreenWidth(image.getContext()) - image.getPaddingLeft() * 2) * 300 / 640;
		Image.set(imageUrl).to(image);
	}
}
