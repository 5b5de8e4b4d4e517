/*
 * Shows a list of articles as swipeable promo pages above a row of dots that marks the current
 * page. The pager height is fixed once by measuring a page that is never shown, and bind() swaps
 * the list, rebuilds the dots and sizes the press selector over pager and dots. Touching the pager
 * turns off the given pull-to-refresh layout, and onPageScrollStateChanged turns it back on only
 * when the pager reaches the idle state, so a sideways swipe is not read as a refresh.
 */
package app.home.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.article.Article;
import app.article2.AppActions;
import app.ui.ImageBinder;

import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

import java.util.ArrayList;

public class PromoBoxHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

	private final ViewPager viewPager;
	private final PromoPagerAdapter adapter;
	private final LinearLayout dotPanel;
	private final View selector;

	private ArrayList<Article> items;
	private ImageBinder clickListener;
	private int currentPage;
	private SwipeRefreshLayout refreshLayout;

	public static PromoBoxHolder create(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.cell_promobox, parent, false);
		return new PromoBoxHolder(view);
	}

	private PromoBoxHolder(View view) {
		super(view);
		dotPanel = view.findViewById(R.id.promobox_dot_panel);
		// Measured with unspecified specs so its measured height is ready when bind() adds it to
		// the selector height.
		dotPanel.measure(0, 0);

		adapter = new PromoPagerAdapter();
		viewPager = view.findViewById(R.id.view_pager);
		viewPager.getLayoutParams().height = computePageHeight();
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(adapter);

		selector = view.findViewById(R.id.selector);

		viewPager.setOnTouchListener((v, event) -> onPagerTouch(v, event));
	}

	private boolean onPagerTouch(View v, MotionEvent event) {
		// disable pull-to-refresh while the pager is touched
		if (refreshLayout != null) {
			refreshLayout.setEnabled(false);
		}
		// Returning false leaves the event to the pager, so swiping still works; refresh comes
		// back on only through onPageScrollStateChanged reporting the idle state.
		return false;
	}

	/**
	 * Marks the shared selector as pressed only after a 100 ms hold, so a swipe or quick tap that
	 * ends sooner never flashes it; the cancelled flag stops the delayed post once UP or CANCEL
	 * has arrived.
	 */
	private class PressTouchListener implements View.OnTouchListener {
		private boolean cancelled = false;

		private void applyPressed() {
			if (!cancelled) {
				selector.setPressed(true);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				cancelled = false;
				selector.postDelayed(() -> applyPressed(), 100);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				cancelled = true;
				selector.setPressed(false);
			}
			return false;
		}
	}

	/**
	 * Lays out a page at the promo width with its image at half that width and returns the
	 * measured height. Example: a 1080 px screen with 40 px side margins gives a width of 1000 and
	 * an image 500 high, plus the rest of the page.
	 */
	private int computePageHeight() {
		Context ctx = viewPager.getContext();
		View pageView = LayoutInflater.from(ctx).inflate(R.layout.promobox_page, viewPager, false);
		AppActions.setupView(pageView);

		// promo width = screen width - left and right margins;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		int promoWidth = Tools.getScreenWidth(ctx) - lp.leftMargin - lp.rightMargin;

		// set promo height according to width
		ImageView image = pageView.findViewById(R.id.image);
		image.getLayoutParams().height = (int) (0.5f * promoWidth);

		// fix width so we can call measure
		pageView.getLayoutParams().width = promoWidth;
		// A height spec of 0 is UNSPECIFIED, so the page takes the height its content needs.
		pageView.measure(View.MeasureSpec.makeMeasureSpec(promoWidth, View.MeasureSpec.EXACTLY), 0);
		return pageView.getMeasuredHeight();
	}

	private class PromoPagerAdapter extends PagerAdapter {

		private void onItemClick(Article item, ImageView image, View view) {
			if (clickListener != null) { clickListener.onPromoArticleClick(item, image); }
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(viewPager.getContext());
			View view = inflater.inflate(R.layout.promobox_page, container, false);
			AppActions.setupView(view);

			if (items != null) {
				Article item = items.get(position);

				ImageView image = view.findViewById(R.id.image);
				image.getLayoutParams().height = (int) (0.5f * viewPager.getMeasuredWidth());
				Image.set(item.getImageUrl()).to(image);

				TextView title = view.findViewById(R.id.title);
				title.setText(item.getTitle());

				View playIcon = view.findViewById(R.id.play);
				playIcon.setVisibility(item.hasFlagTwo() ? View.VISIBLE : View.GONE);

				view.findViewById(R.id.premium_tag).setVisibility(item.isPinned() ? View.VISIBLE : View.GONE);

				view.setOnTouchListener(new PressTouchListener());
				view.setOnClickListener(v -> onItemClick(item, image, v));
			}

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager re-create every page on notifyDataSetChanged, so
			// bind() also refreshes pages already on screen.
			return POSITION_NONE;
		}

	}

	/**
	 * Adds one dot per item, the first fully opaque and the rest at alpha 100 of 255; a null list
	 * leaves the panel empty.
	 */
	private void addDots() {
		// dot size and margins
		int dpSize = (int) viewPager.getResources().getDimension(R.dimen.promobox_dot_size);
		int dpMargin = (int) viewPager.getResources().getDimension(R.dimen.promobox_dot_padding);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpSize, dpSize);
		params.setMargins(dpMargin, 0, dpMargin, 0);

		dotPanel.removeAllViews();

		for (int i = 0; items != null && i < items.size(); i++) {
			View dot = new LinearLayout(viewPager.getContext());
			dot.setLayoutParams(params);
			dot.setBackgroundResource(R.drawable.promobox_dot);
			dotPanel.addView(dot);
			if (i > 0) { dot.getBackground().setAlpha(100); }
		}
	}

	private void updateDots(int oldPosition, int newPosition) {
		this.currentPage = newPosition;
		try {
			// The catch covers an index with no dot, as with an empty list, where getChildAt
			// returns null.
			dotPanel.getChildAt(oldPosition).getBackground().setAlpha(100);
			dotPanel.getChildAt(newPosition).getBackground().setAlpha(255);
		} catch (Exception ignored) { }
	}

	public void bind(ArrayList<Article> items) {
		// Keeps the current page, clamped to the new last index: page 4 with a new list of 3 items
		// becomes 2; a null or empty list gives 0.
		int position = 0;
		if (items != null && items.size() > 0) {
			position = viewPager.getCurrentItem();
			if (position >= items.size()) { position = items.size() -1; }
		}

		this.items = items;
		adapter.notifyDataSetChanged();
		addDots();
		// Dims the first dot, which addDots left bright, and lights the kept page's dot; with
		// position 0 the same dot ends bright.
		updateDots(0, position);

		// add size of dot panel to pager item height
		ViewGroup.LayoutParams selectorSize = selector.getLayoutParams();
		selectorSize.height = viewPager.getLayoutParams().height + dotPanel.getMeasuredHeight();
	}

	public PromoBoxHolder setClickListener(ImageBinder listener) {
		this.clickListener = listener;
		return this;
	}

	public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
		this.refreshLayout = refreshLayout;
	}

	// region ViewPager.OnPageChangeListener

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Lights the page that covers most of the screen: position 2 with offset 0.6 moves to dot
		// 3, with 0.4 it stays on dot 2.
		position = positionOffset >= 0.5f ? position + 1 : position;
		updateDots(currentPage, position);
	}


	@Override public void onPageSelected(int i) { }

	@Override
	public void onPageScrollStateChanged(int state) {
		// enable/disable SwipeRefreshLayout according to scroll state
		if (refreshLayout != null) {
			// Refresh is allowed only while idle, so dragging and settling both keep it off.
			refreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
		}
	}

	// endregion
}
