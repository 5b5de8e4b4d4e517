/*
 * An overlay menu for reading an article: a fading backdrop plus a panel of share, save and
 * font-size controls, whose taps go to a MenuListener. setupViews must run first, because it hides
 * the menu, caches the child views and fixes the content panel's size. show and hide animate the
 * root panel and set a flag, so isMenuVisible reports false while an animation runs.
 * setArticleSaved and setFontSize update the save button and the size meter.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.alvozo.computer.R;

public class ArticleMenu extends RelativeLayout {

	public interface MenuListener {
		void onIncreaseFont();
		void onDecreaseFont();
		void onSave();
		void onShare();
	}



	private MenuListener listener;



	private LinearLayout fontSizeMeter;
	private ImageView saveIcon;
	private TextView saveLabel;
	private View menuRootPanel;
	/**
	 * This is true from the start to the end of a show or hide animation. isMenuVisible treats
	 * that span as not visible, so a backdrop tap during an animation does not start another hide.
	 */
	private boolean isAnimating = false;



	public ArticleMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	private void onFadeClicked(View v) {
		if (isMenuVisible()) hide();
	}

	private void onShareClicked(View v) {
		if (listener != null) listener.onShare();
	}

	private void onSaveClicked(View v) {
		if (listener != null) listener.onSave();
	}

	private void onSizeMinusClicked(View v) {
		if (listener != null) listener.onDecreaseFont();
	}

	private void onSizePlusClicked(View v) {
		if (listener != null) listener.onIncreaseFont();
	}



	/**
	 * The menu stays visible while the animation plays and becomes GONE only at the end.
	 * isAnimating is cleared after that, so isMenuVisible never reports true in the middle of a
	 * fade.
	 */
	public void hide() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.menu_hide);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				isAnimating = false;
			}
		});
		menuRootPanel.startAnimation(anim);
	}


	public void setupViews() {
		setVisibility(View.GONE);

		// Measuring with no size limit gives the content panel its natural width and height before
		// any layout pass.
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		findViewById(R.id.menu_fade_panel).setOnClickListener(this::onFadeClicked);

		menuRootPanel = findViewById(R.id.menu_root_panel);
		View contentPanel = menuRootPanel.findViewById(R.id.menu_content_panel);
		// The content panel is pinned to its measured size. The divider lines then fill it, and
		// the arrow and menu panels take the same width, so they line up with the content instead
		// of stretching.
		int mw = contentPanel.getMeasuredWidth(), mh = contentPanel.getMeasuredHeight();
		contentPanel.getLayoutParams().width = mw;
		contentPanel.getLayoutParams().height = mh;

		contentPanel.findViewById(R.id.menu_line_h).getLayoutParams().width = LayoutParams.MATCH_PARENT;
		contentPanel.findViewById(R.id.menu_line_v).getLayoutParams().height = LayoutParams.MATCH_PARENT;

		findViewById(R.id.menu_arrow_panel).getLayoutParams().width = mw;
		((LayoutParams) findViewById(R.id.menu_arrow).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		findViewById(R.id.menu_panel).getLayoutParams().width = mw;

		fontSizeMeter = findViewById(R.id.font_size_meter);
		saveIcon = findViewById(R.id.menu_icon_save);
		saveLabel = findViewById(R.id.menu_save_label);

		findViewById(R.id.menu_share).setOnClickListener(this::onShareClicked);
		findViewById(R.id.menu_save).setOnClickListener(this::onSaveClicked);
		findViewById(R.id.menu_size_minus).setOnClickListener(this::onSizeMinusClicked);
		findViewById(R.id.menu_size_plus).setOnClickListener(this::onSizePlusClicked);
	}



	public boolean isMenuVisible() {
		return getVisibility() == View.VISIBLE && !isAnimating;
	}

	/**
	 * Only the top and right margins take values; left and bottom are set to zero. This needs
	 * menuRootPanel, which setupViews caches.
	 */
	public void setMenuMargins(int right, int top) {
		((LayoutParams) menuRootPanel.getLayoutParams()).setMargins(0, top, right, 0);
	}

	public void show() {
		// The menu is made visible before the animation starts, so the panel is drawn while it
		// animates in.
		setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.menu_show);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
			}
		});
		menuRootPanel.startAnimation(anim);
	}

	public void setArticleSaved(boolean saved) {
		saveIcon.setImageResource(saved ? R.drawable.ic_menu_saved : R.drawable.ic_save);
		saveLabel.setText(saved ? R.string.saved : R.string.save);
	}

	/**
	 * Children with an index up to and including level are enabled. For example, with five
	 * children and level 2, indices 0 to 2 are enabled and 3 to 4 are disabled. A negative level
	 * disables them all.
	 */
	public void setFontSize(int level) {
		for (int i = 0; i < fontSizeMeter.getChildCount(); i++) {
			fontSizeMeter.getChildAt(i).setEnabled(i <= level);
		}
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}
}
