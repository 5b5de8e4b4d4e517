/*
 * Presents one article as a list cell. The constructor sizes the image panel once from a measured
 * width, and bind fills the title, the image and two badges from an Article. Taps on the selector
 * are forwarded to the listener together with the bound article and its image view. If a tap
 * arrives before bind, the forwarded article is null.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article2.AppActions;
import app.ui.ImageLoadListener;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class ArticleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private final View root;
	private final TextView title;
	private final ImageView image;
	public View content;
	private final ViewStub deleteStub;
	private final View premiumTag;
	private final View playIcon;
	private ImageLoadListener listener;
	private Article article;

	private ArticleHolder(View root) {
		super(root);
		this.root = root;
		content = root.findViewById(R.id.content);
		image = root.findViewById(R.id.image);
		title = root.findViewById(R.id.title);
		premiumTag = root.findViewById(R.id.premium_tag);
		playIcon = root.findViewById(R.id.play);
		deleteStub = root.findViewById(R.id.stub_delete);
		AppActions.setupView(root);
		// Measures the whole cell at exactly the fixed screen width with an unspecified height
		// (spec 0), so image_panel has a measured width before it is laid out; without this step
		// getMeasuredWidth below would read 0.
		root.measure(View.MeasureSpec.makeMeasureSpec(Tools.getFixedScreenWidth(root.getContext()), View.MeasureSpec.EXACTLY), 0);
		View panel = root.findViewById(R.id.image_panel);
		int height = panel.getMeasuredWidth();
		// The panel height is a fraction of its width: 0.6 on phones and 0.5 otherwise. For
		// example, a 1000 px wide panel becomes 600 px tall on a phone and 500 px elsewhere, and
		// the compound *= truncates the result back to int.
		float k = Tools.isPhoneDevice(root.getContext()) ? 0.6f : 0.5f;
		height *= k;
		panel.getLayoutParams().height = height;
		root.findViewById(R.id.selector)
				.setOnClickListener(this);
	}

	public static ArticleHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new ArticleHolder(inflater.inflate(R.layout.cell_article, parent, false));
	}

	/**
	 * Works like createHolder but also inflates the delete stub at once. A ViewStub can be
	 * inflated only once, so nothing may inflate this holder's stub again.
	 */
	public static ArticleHolder createInflatedHolder(LayoutInflater inflater, ViewGroup parent) {
		ArticleHolder holder = createHolder(inflater, parent);
		holder.deleteStub.inflate();
		return holder;
	}

	/**
	 * The article must be non-null. Each badge is set to GONE when its flag is false, so a
	 * recycled cell does not keep an earlier article's badges.
	 */
	public void bind(Article article) {
		this.article = article;
		this.title.setText(this.article.getTitle());
		premiumTag.setVisibility(article.isPinned() ? View.VISIBLE : View.GONE);
		playIcon.setVisibility(article.hasFlagTwo() ? View.VISIBLE : View.GONE);
		Image.set(article.getImageUrl())
				.to(image);
	}

	public ArticleHolder setListener(ImageLoadListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Forwards the bound article and its image view to the listener; taps are dropped while no
	 * listener is set.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) listener.onArticleClick(article, image);
	}
}
