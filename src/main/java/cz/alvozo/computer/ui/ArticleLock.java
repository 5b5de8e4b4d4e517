/*
 * A frame layout that covers a locked article. It shows a purchase button, and either a login
 * panel or the logged-in user's name, and it can replace its texts with values from a remote JSON
 * config. The host must call loadLockContent once the child views exist, because that call caches
 * the views updateLoginState uses and wires both buttons. Taps go to the PurchaseListener, and
 * attaching the view to a window notifies the LockListener.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.article2.AppActions;
import app.article2.RemoteConfig;

import cz.dornetix.login.CNCLogin;
import cz.alvozo.computer.PurchaseActivity;
import cz.alvozo.computer.R;

import org.json.JSONObject;

public class ArticleLock extends FrameLayout {

	public interface LockListener {
		void onLockShown();
	}

	public interface PurchaseListener {
		void onPurchaseRequested();
		void onLoginRequested();
	}



	private LockListener lockListener;
	private PurchaseListener purchaseListener;



	private View loginPanel;
	private TextView loggedView;



	public ArticleLock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	private void onLockButtonClicked(View v) {
		if (purchaseListener != null) purchaseListener.onPurchaseRequested();
	}

	private void onLoginButtonClicked(View v) {
		if (purchaseListener != null) purchaseListener.onLoginRequested();
	}



	/**
	 * This looks up child views, so it must run after the layout's children exist. The login state
	 * is refreshed before the config texts are applied.
	 */
	public void loadLockContent() {
		loginPanel = findViewById(R.id.login_panel);
		loggedView = findViewById(R.id.logged_view);
		updateLoginState();

		AppActions.setupView(this);

		Button lockButton = findViewById(R.id.lock_button);
		lockButton.setOnClickListener(this::onLockButtonClicked);

		findViewById(R.id.button_login).setOnClickListener(this::onLoginButtonClicked);

		try {
			// A missing article_lock object or malformed JSON throws here. The catch then keeps
			// the layout texts, plus any values that were already set before the failure.
			JSONObject config = new JSONObject(RemoteConfig.getPurchaseScreenValue());
			JSONObject lock = config.getJSONObject("article_lock");
			((TextView) findViewById(R.id.lock_title)).setText(lock.optString("title", getContext().getString(R.string.purchase_title)));
			// optString gives an empty string when the key is absent, so the text view keeps its
			// layout visibility unless a non-empty text is configured.
			String text = lock.optString("text");
			if (!TextUtils.isEmpty(text)) {
				TextView lockText = findViewById(R.id.lock_text);
				PurchaseActivity.setHighlightedText(text, lockText, lockText.getCurrentTextColor());
				lockText.setVisibility(View.VISIBLE);
			}
			String button = lock.optString("button");
			if (!TextUtils.isEmpty(button)) {
				lockButton.setText(button);
			}
		} catch (Exception e) {
			// keep the layout's default texts
		}
	}



	/**
	 * This needs loadLockContent to have run first, since it uses the views cached there. Call it
	 * again after a login or logout to switch between the name line and the login panel.
	 */
	public void updateLoginState() {
		boolean isLoggedIn = CNCLogin.isLoggedIn();
		if (isLoggedIn) {
			loggedView.setVisibility(View.VISIBLE);
			loginPanel.setVisibility(View.GONE);

			String name = CNCLogin.getUserName();
			loggedView.setText(getResources().getString(R.string.menu_logged_as, name));
		} else {
			loggedView.setVisibility(View.GONE);
			loginPanel.setVisibility(View.VISIBLE);
		}
	}



	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// This fires on every attach to a window, so a view that is detached and reattached
		// reports the lock as shown again.
		if (lockListener != null) lockListener.onLockShown();
	}



	public void setLockListener(LockListener listener) {
		lockListener = listener;
	}


	public void setPurchaseListener(PurchaseListener listener) {
		purchaseListener = listener;
	}
}
