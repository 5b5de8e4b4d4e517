/*
 * Shows two articles side by side in one cell. The layout's first and second children are each
 * wrapped in an ArticleSlot that holds that child's views. The constructor sizes both image panels
 * from the first slot's measured width and tags each selector with its slot index, so that the
 * single onClick can tell which half was tapped. bind fills both slots, and onClick forwards the
 * tapped slot's article and image to the listener.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article2.AppActions;
import app.ui.ImageLoadListener;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class ArticlePairHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private ImageLoadListener listener;
	/**
	 * Both articles are set together in bind, and onClick picks one of them by the selector's tag.
	 */
	private Article firstArticle;
	private Article secondArticle;
	private final ArticleSlot firstSlot;
	private final ArticleSlot secondSlot;

	private ArticlePairHolder(View root) {
		super(root);
		AppActions.setupView(root);
		// The root must be a LinearLayout whose children 0 and 1 are the two article cells; any
		// other layout makes the cast or the findViewById calls on the children fail.
		LinearLayout container = (LinearLayout) root;
		firstSlot = new ArticleSlot();
		firstSlot.root = container.getChildAt(0);
		firstSlot.imagePanel = firstSlot.root.findViewById(R.id.image_panel);
		firstSlot.image = firstSlot.root.findViewById(R.id.image);
		firstSlot.title = firstSlot.root.findViewById(R.id.title);
		firstSlot.premiumTag = firstSlot.root.findViewById(R.id.premium_tag);
		firstSlot.playIcon = firstSlot.root.findViewById(R.id.play);
		secondSlot = new ArticleSlot();
		secondSlot.root = container.getChildAt(1);
		secondSlot.imagePanel = secondSlot.root.findViewById(R.id.image_panel);
		secondSlot.image = secondSlot.root.findViewById(R.id.image);
		secondSlot.title = secondSlot.root.findViewById(R.id.title);
		secondSlot.premiumTag = secondSlot.root.findViewById(R.id.premium_tag);
		secondSlot.playIcon = secondSlot.root.findViewById(R.id.play);
		// Measures at the exact fixed screen width so the first panel has a real measured width
		// before layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(Tools.getFixedScreenWidth(root.getContext()), View.MeasureSpec.EXACTLY), 0);
		float k = Tools.isPhoneDevice(firstSlot.root.getContext()) ? 0.6f : 0.5f;
		// Both panels take the height computed from the first panel only, so the two always match.
		// For example, a 500 px wide panel gives 300 px on a phone and 250 px otherwise.
		int height = (int) (k * firstSlot.imagePanel.getMeasuredWidth());
		firstSlot.imagePanel.getLayoutParams().height = height;
		secondSlot.imagePanel.getLayoutParams().height = height;
		View selector = firstSlot.root.findViewById(R.id.selector);
		// The tag is the slot index that onClick unboxes back to int; a selector without a tag
		// would make that unboxing throw.
		selector.setTag(0);
		selector.setOnClickListener(this);
		selector = secondSlot.root.findViewById(R.id.selector);
		selector.setTag(1);
		selector.setOnClickListener(this);
	}

	public static ArticlePairHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new ArticlePairHolder(inflater.inflate(R.layout.cell_article_2, parent, false));
	}

	private void bindSlot(Article article, ArticleSlot slot) {
		slot.title.setText(article.getTitle());
		Image.set(article.getImageUrl()).to(slot.image);
		slot.premiumTag.setVisibility(article.isPinned() ? View.VISIBLE : View.GONE);
		slot.playIcon.setVisibility(article.hasFlagTwo() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Both arguments must be non-null, because bindSlot reads from each article directly; there is
	 * no way to leave one slot empty.
	 */
	public void bind(Article article1, Article article2) {
		firstArticle = article1;
		secondArticle = article2;
		bindSlot(firstArticle, firstSlot);
		bindSlot(secondArticle, secondSlot);
	}

	public ArticlePairHolder setListener(ImageLoadListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// Tag 0 selects the first slot and any other value selects the second.
		int index = (int) v.getTag();
		boolean first = index == 0;
		Article article = first ? firstArticle : secondArticle;
		ArticleSlot slot = first ? firstSlot : secondSlot;
		if (listener != null) {
			listener.onArticleClick(article, slot.image);
		}
	}

	/**
	 * Plain holder for the views of one half of the pair; its fields are set once in the
	 * constructor.
	 */
	private static class ArticleSlot {
		View root;
		View imagePanel;
		ImageView image;
		TextView title;
		View premiumTag;
		View playIcon;
	}
}
