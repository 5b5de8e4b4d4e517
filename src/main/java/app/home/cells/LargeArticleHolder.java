/*
 * Shows one article in a large cell with a half-width image panel on every device. The constructor
 * measures the cell at the fixed screen width to size the panel. bind fills the title, image,
 * pinned tag and play icon. Taps forward the bound article and its image view to the listener.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article2.AppActions;
import app.ui.ImageLoadListener;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class LargeArticleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private final TextView title;
	private final ImageView image;
	private final View premiumTag;
	private final View playIcon;
	private ImageLoadListener listener;
	private Article article;

	private LargeArticleHolder(View root) {
		super(root);
		image = root.findViewById(R.id.image);
		title = root.findViewById(R.id.title);
		premiumTag = root.findViewById(R.id.premium_tag);
		playIcon = root.findViewById(R.id.play);
		AppActions.setupView(root);
		// Measuring here gives image_panel a width before layout, so the height below is not
		// computed from 0.
		root.measure(View.MeasureSpec.makeMeasureSpec(Tools.getFixedScreenWidth(root.getContext()), View.MeasureSpec.EXACTLY), 0);
		View panel = root.findViewById(R.id.image_panel);
		// The height is half the measured width, truncated; for example, a 1001 px width gives 500
		// px.
		int height = (int) (0.5f * panel.getMeasuredWidth());
		panel.getLayoutParams().height = height;
		root.findViewById(R.id.selector).setOnClickListener(this);
	}

	public static LargeArticleHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new LargeArticleHolder(inflater.inflate(R.layout.cell_article_large, parent, false));
	}

	/**
	 * The article must be non-null. Each badge is set to GONE when its flag is false, so a
	 * recycled cell does not keep an earlier article's badges.
	 */
	public void bind(Article article) {
		this.article = article;
		title.setText(this.article.getTitle());
		premiumTag.setVisibility(article.isPinned() ? View.VISIBLE : View.GONE);
		playIcon.setVisibility(article.hasFlagTwo() ? View.VISIBLE : View.GONE);
		Image.set(article.getImageUrl())
				.to(image);
	}

	public LargeArticleHolder setListener(ImageLoadListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Before bind the forwarded article is null, and without a listener the tap is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) listener.onArticleClick(article, image);
	}
}
