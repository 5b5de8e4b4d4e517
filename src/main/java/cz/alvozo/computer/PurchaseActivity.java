/*
 * Shows a subscription offer screen built from a JSON payload, taken either from the starting
 * intent or from remote config, and hands purchases to the billing manager. showPurchaseScreen
 * fills the static labels, a list of promo sections and one inflated cell per product. A product
 * button either opens its URL or, when it has no URL, shows a terms dialog whose agree button
 * calls subscribe. An empty or unreadable payload switches to the error panel, which can refetch
 * remote config and rebuild the screen. Billing callbacks show or dismiss the shared loading
 * dialog, and once premium is active the activity returns RESULT_OK and finishes.
 */
package cz.alvozo.computer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.PromoCodeManager;
import app.article2.RemoteConfig;
import app.article2.SubscriptionManager;

public class PurchaseActivity extends BaseEdgeActivity implements PromoCodeManager.PromoListener, BillingManager.PurchaseListener {

	/**
	 * Set by restorePurchases and cleared by the next successful onPurchaseFinished, so only a
	 * finish that follows a restore can report that nothing was found.
	 */
	private boolean restoreRequested = false;

	private BillingManager billingManager;
	private TextView loggedView;
	private TextView errorText;
	private View scrollView;
	private View contentView;
	private View loginPanel;
	private View errorPanel;
	private Button errorButton;
	/**
	 * Created once in onCreate and shared by onPurchaseStarted, which shows it, and by
	 * onPurchaseFinished and onDestroy, which dismiss it; each call checks isShowing first, so
	 * repeated callbacks do nothing extra.
	 */
	private Dialog loadingDialog;

	// Text between the first two "|" marks is shown bold in the given color
	public static void setHighlightedText(String markedText, TextView view, int color) {
		// Null or empty input leaves the view untouched. With "ab|cd|ef", start is 2 and end is 5,
		// decremented to 4 because removing the first bar shifts the closing position left by one;
		// all bars are removed to give "abcdef", and the span [2,4) covers "cd". With a single
		// bar, no span is set and the bar stays in the text.
		if (!TextUtils.isEmpty(markedText)) {
			int start = markedText.indexOf("|");
			int end = -1;
			String text = markedText;
			if (start >= 0) {
				end = markedText.indexOf("|", start + 1);
				if (end >= 0) {
					end--;
					text = markedText.replace("|", "");
				}
			}
			SpannableString str = new SpannableString(text);
			if (start >= 0 && end >= 0) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
				str.setSpan(colorSpan, start, end, 0);
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				str.setSpan(boldSpan, start, end, 0);
			}
			view.setText(str);
		}
	}

	/**
	 * offer is true when the payload came from remote config and false when it came from the
	 * intent; it picks the error message and whether the retry button appears. Views are appended
	 * to promo_panel and product_panel, and AppActions.setupView runs on every path, including the
	 * error ones.
	 */
	private void showPurchaseScreen(String purchaseData, boolean offer) {
		if (TextUtils.isEmpty(purchaseData)) {
			showError(getString(offer ? R.string.error_purchase_data : R.string.error_offer_expired), offer);
			try {
				// Throwing and catching at once gives Crashlytics an exception with a stack trace,
				// while the screen stays on the error panel.
				throw new RuntimeException("Empty purchase screen, baseOffer: " + offer);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			scrollView.setVisibility(View.VISIBLE);
			errorPanel.setVisibility(View.GONE);
			try {
				// Any JSON failure, such as a promo or product entry that is not an object, jumps
				// to the catch below; views added before the failure stay inside the hidden scroll
				// view.
				JSONObject obj = new JSONObject(purchaseData);
				LayoutInflater inflater = LayoutInflater.from(this);
				TextView label = findViewById(R.id.label);
				// optString falls back to local strings when the payload has no label or title
				// key.
				label.setText(obj.optString("label", getString(R.string.menu_purchase_sub)));
				TextView title = findViewById(R.id.title);
				title.setText(obj.optString("title", getString(R.string.purchase_title)));
				LinearLayout promoPanel = findViewById(R.id.promo_panel);
				JSONArray promos = obj.optJSONArray("promo");
				if (promos != null) {
					for (int i = 0; i < promos.length(); i++) {
						JSONObject promo = promos.getJSONObject(i);
						String promoTitle = promo.optString("title");
						JSONArray promoItems = promo.optJSONArray("items");
						// A promo section with no items is skipped entirely, even when it has a
						// title.
						if (promoItems != null && promoItems.length() > 0) {
							if (!TextUtils.isEmpty(promoTitle)) {
								TextView promoTitleText = (TextView) inflater.inflate(R.layout.purchase_promo_title, promoPanel, false);
								// Titles after the first use the small text dimension; dividing
								// its pixel value by density gives the dp value, which setTextSize
								// then treats as sp.
								if (i > 0) {
									promoTitleText.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
								}
								promoTitleText.setText(promoTitle);
								promoPanel.addView(promoTitleText);
							}
							for (int j = 0; j < promoItems.length(); j++) {
								String item = promoItems.getString(j);
								TextView itemText = (TextView) inflater.inflate(R.layout.purchase_promo_item, promoPanel, false);
								setHighlightedText(item, itemText, itemText.getCurrentTextColor());
								promoPanel.addView(itemText);
							}
						}
					}
				}
				LinearLayout productPanel = findViewById(R.id.product_panel);
				JSONArray products = obj.optJSONArray("products");
				if (products != null) {
					for (int i = 0; i < products.length(); i++) {
						JSONObject pr = products.getJSONObject(i);
						// Every field is read with optString, so a missing key becomes an empty
						// string and the matching view is hidden below.
						String productId = pr.optString("id");
						String productTitle = pr.optString("title");
						String productSubtitle = pr.optString("subtitle");
						String productPrice = pr.optString("price");
						String productDuration = pr.optString("duration");
						String productText = pr.optString("text");
						String productLabel = pr.optString("label");
						String productButton = pr.optString("button");
						String productUrl = pr.optString("url");
						JSONArray productFeat = pr.optJSONArray("feature");
						View cell = inflater.inflate(R.layout.purchase_cell, productPanel, false);
						TextView productTitleText = cell.findViewById(R.id.title);
						productTitleText.setText(productTitle);
						productTitleText.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);
						TextView productSubtitleText = cell.findViewById(R.id.subtitle);
						setHighlightedText(productSubtitle, productSubtitleText, productSubtitleText.getCurrentTextColor());
						productSubtitleText.setVisibility(TextUtils.isEmpty(productSubtitle) ? View.GONE : View.VISIBLE);
						TextView priceText = cell.findViewById(R.id.price);
						priceText.setText(productPrice);
						priceText.setVisibility(TextUtils.isEmpty(productPrice) ? View.GONE : View.VISIBLE);
						TextView durationText = cell.findViewById(R.id.duration);
						durationText.setText(productDuration);
						durationText.setVisibility(TextUtils.isEmpty(productDuration) ? View.GONE : View.VISIBLE);
						TextView txtText = cell.findViewById(R.id.text);
						setHighlightedText(productText, txtText, ContextCompat.getColor(this, R.color.text));
						txtText.setVisibility(TextUtils.isEmpty(productText) ? View.GONE : View.VISIBLE);
						// A label shows the featured tag and adds top padding to the cell content,
						// with a smaller margin on phones than on other devices.
						if (!TextUtils.isEmpty(productLabel)) {
							View tagView = cell.findViewById(R.id.featured_tag);
							tagView.setVisibility(View.VISIBLE);
							TextView tagText = cell.findViewById(R.id.featured_label);
							tagText.setText(productLabel);
							int padding4 = (int) getResources().getDimension(Tools.isPhoneDevice(this) ? R.dimen.margin_4 : R.dimen.margin_12);
							View contentView = cell.findViewById(R.id.content);
							contentView.setPadding(0, padding4, 0, 0);
						}
						LinearLayout featPanel = cell.findViewById(R.id.feature_panel);
						// A product with no feature array hides the panel; an empty array leaves
						// the panel visible but empty.
						if (productFeat != null) {
							for (int j = 0; j < productFeat.length(); j++) {
								String item = productFeat.getString(j);
								TextView itemText = (TextView) inflater.inflate(R.layout.purchase_feat_item, productPanel, false);
								setHighlightedText(item, itemText, itemText.getCurrentTextColor());
								featPanel.addView(itemText);
							}
						} else {
							featPanel.setVisibility(View.GONE);
						}
						Button button = cell.findViewById(R.id.button);
						// Without a button key, the button keeps the text from its layout.
						if (!TextUtils.isEmpty(productButton)) {
							button.setText(productButton);
						}
						// productUrl and productId are captured per cell, so each button acts on
						// its own product.
						button.setOnClickListener(v -> onBuyClicked(productUrl, productId, v));
						productPanel.addView(cell);
					}
				}
				// These listeners are attached only when parsing gets this far, so the error paths
				// leave login, restore and the link unwired.
				findViewById(R.id.button_login).setOnClickListener(this::onLoginClicked);
				findViewById(R.id.restore_purchases).setOnClickListener(this::onRestoreClicked);
				TextView wontGetView = findViewById(R.id.title_ikiosek);
				setHighlightedText(getString(R.string.purchase_wont_get), wontGetView, ContextCompat.getColor(this, R.color.red));
				wontGetView.setOnClickListener(this::onWontGetClicked);
			} catch (Exception e) {
				// The raw payload is stored as a custom key so the recorded exception can be
				// matched to the data that failed; the error shown here has no retry button.
				FirebaseCrashlytics.getInstance().setCustomKey("purchase_screen_android", purchaseData);
				FirebaseCrashlytics.getInstance().recordException(e);
				showError(getString(R.string.error_purchase_data), false);
			}
		}
		AppActions.setupView(findViewById(R.id.activity_purchase));
	}

	/**
	 * Nothing happens past checkOnline when offline. A product with no URL goes through the terms
	 * dialog to billing; a product with a URL opens that page instead.
	 */
	private void onBuyClicked(String url, String productId, View view) {
		if (AppActions.checkOnline(this)) {
			if (TextUtils.isEmpty(url)) {
				onTermsRequested(productId);
			} else {
				AppActions.openUrl(url, view.getContext());
			}
		}
	}

	private void onLoginClicked(View view) {
		SubscriptionManager.openLogin(this);
	}

	private void onRestoreClicked(View view) {
		if (AppActions.checkOnline(this)) {
			restorePurchases();
		}
	}

	private void onWontGetClicked(View view) {
		AppActions.openUrl("https://www.magazine.example/premium/sc-1628/", this);
	}

	private void onTermsClicked(View ignoredView) {
		AppActions.openUrl("https://www.publisher.example/podminky-poskytovani-elektronickeho-predplatneho", this);
	}

	/**
	 * Reached only from the terms dialog's positive button, after onCreate has set billingManager.
	 */
	private void onAgreeClicked(String productId, DialogInterface dialog, int ignored) {
		dialog.dismiss();
		billingManager.subscribe(productId);
	}

	private static void onDisagreeClicked(DialogInterface dialog, int ignored) {
		dialog.dismiss();
	}

	private static void openSubscriptionManagement(Activity activity, View ignoredView) {
		Tools.openGooglePlaySubscription("cz.alvozo.computer", SubscriptionManager.getType(), activity);
	}

	/**
	 * Runs as the remote config fetch callback: it re-enables retry and rebuilds from the fetched
	 * value, again treating it as an offer.
	 */
	private void onRetryLoaded() {
		errorButton.setEnabled(true);
		showPurchaseScreen(RemoteConfig.getPurchaseScreenValue(), true);
	}

	private void onErrorRetryClicked(View ignoredView) {
		// Disabling the button keeps repeated taps from starting several fetches before the first
		// one answers.
		errorButton.setEnabled(false);
		RemoteConfig.fetchRemoteConfig(this::onRetryLoaded);
	}

	private void showTermsDialog(String productId) {
		View dialogView = getLayoutInflater().inflate(R.layout.purchase_terms, findViewById(R.id.content_panel), false);
		TextView termsView = dialogView.findViewById(R.id.terms);
		termsView.setPaintFlags(termsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		termsView.setOnClickListener(this::onTermsClicked);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.purchase_terms_dialog);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.agree, (dialog, ignored) -> onAgreeClicked(productId, dialog, ignored));
		builder.setNegativeButton(R.string.disagree, (dialog, ignored) -> onDisagreeClicked(dialog, ignored));
		Dialog dialog = builder.create();
		// Outside taps do not close the dialog, and subscribe runs only from the agree button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void start(Activity activity) {
		startWithPurchaseData(activity, null);
	}

	/**
	 * Does nothing when premium is already active or the device is offline. Statuses 4 and 5 get
	 * the on-hold dialog, which links to Play subscription management, instead of this screen. Any
	 * other status starts the activity for a result, passing screenData as the pd extra only when
	 * it is not null.
	 */
	public static void startWithPurchaseData(Activity context, String screenData) {
		if (!SubscriptionManager.isPremiumActive(context)) {
			if (AppActions.checkOnline(context)) {
				int subStatus = SubscriptionManager.getStatus();
				if (subStatus == 5 || subStatus == 4) {
					AppActions.showDialog(R.string.subscription_on_hold, R.string.subscription_on_hold_text, R.string.subscription_manage_short, view -> openSubscriptionManagement(context, view), R.string.cancel, null, context);
				} else {
					Intent intent = new Intent(context, PurchaseActivity.class);
					if (screenData != null) {
						intent.putExtra("pd", screenData);
					}
					context.startActivityForResult(intent, 7001);
				}
			}
		}
	}

	/**
	 * Hides the offer content and shows the given text; the retry listener is attached only when
	 * showRetry is true.
	 */
	private void showError(String text, boolean showRetry) {
		scrollView.setVisibility(View.GONE);
		errorPanel.setVisibility(View.VISIBLE);
		errorText.setText(text);
		errorButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		if (showRetry) {
			errorButton.setOnClickListener(this::onErrorRetryClicked);
		}
	}

	@Override
	protected void onInsetsChanged(int topInset, int bottomInset) {
		super.onInsetsChanged(topInset, bottomInset);
		contentView.setPadding(0, 0, 0, bottomInset);
		errorPanel.setPadding(0, 0, 0, bottomInset);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must be found before showPurchaseScreen, which uses them. A pd extra is shown
		// with offer false; otherwise the remote config value is shown with offer true. The
		// billing listener is registered last and is removed in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		scrollView = findViewById(R.id.scrollview);
		contentView = findViewById(R.id.content);
		loginPanel = findViewById(R.id.login_panel);
		loggedView = findViewById(R.id.logged_view);
		errorPanel = findViewById(R.id.error_panel);
		errorText = findViewById(R.id.error_text);
		errorButton = findViewById(R.id.error_button);
		loadingDialog = AppActions.createProgressDialog(this);
		setupEdgeToEdge(findViewById(R.id.activity_purchase));
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		Intent i = getIntent();
		if (i.hasExtra("pd")) {
			showPurchaseScreen(i.getStringExtra("pd"), false);
		} else {
			showPurchaseScreen(RemoteConfig.getPurchaseScreenValue(), true);
		}
		updateLoginState();
		billingManager = BillingManager.getInstance(this);
		billingManager.setPurchaseListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingManager.setPurchaseListener(null);
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PromoCodeManager.getInstance().removeListener(this);
	}

	@Override
	public void onPurchaseFinished(boolean success) {
		// The loading dialog is dismissed and restoreRequested is cleared only on success. After a
		// successful restore that still leaves premium inactive, a not-found message appears.
		// Whenever premium is active, whatever the success flag, the screen returns RESULT_OK and
		// finishes.
		if (success) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
		if (success && restoreRequested) {
			restoreRequested = false;
			if (!SubscriptionManager.isPremiumActive(this)) {
				AppActions.showMessage(R.string.purchase_restore_not_found, this);
			}
		}
		if (SubscriptionManager.isPremiumActive(this)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onPurchaseStarted(boolean success) {
		if (success && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	@Override
	protected void onResume() {
		// Registers the promo listener again after onPause removed it, and refreshes the login
		// view, which may have changed while the login screen was open.
		super.onResume();
		PromoCodeManager.getInstance().setListener(this);
		updateLoginState();
		Analytics.logScreenView("Purchase", this);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	public void onTermsRequested(String productId) {
		showTermsDialog(productId);
	}

	public void restorePurchases() {
		// Marks this refresh as a restore, so onPurchaseFinished can report when nothing was
		// found.
		restoreRequested = true;
		billingManager.updatePurchases();
	}

	public void updateLoginState() {
		if (CNCLogin.isLoggedIn()) {
			loggedView.setVisibility(View.VISIBLE);
			loginPanel.setVisibility(View.GONE);
			loggedView.setText(getResources().getString(R.string.menu_logged_as, CNCLogin.getUserName()));
		} else {
			loggedView.setVisibility(View.GONE);
			loginPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPurchased(String orderId, String token) {
	}

	@Override
	public void onChanged() {
		// Any change that makes premium active closes the screen with RESULT_OK, the same as
		// onPurchaseFinished does.
		if (SubscriptionManager.isPremiumActive(this)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
