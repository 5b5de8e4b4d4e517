/*
 * Shows a purchase lock over a gallery. Its button forwards taps to a LockListener, and bindLock
 * overrides the title, body text and button label from the "gallery_lock" object in the remote
 * purchase-screen JSON. Anything missing keeps the layout's default.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.alvozo.computer.PurchaseActivity;
import cz.alvozo.computer.R;

import org.json.JSONObject;

import app.article2.AppActions;
import app.article2.RemoteConfig;

public class GalleryLock extends RelativeLayout {

  private static void notifyLockClicked(LockListener listener, View v) {
    if (listener != null) {
      listener.onLockClicked();
    }
  }

  public GalleryLock(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bindLock(LockListener listener) {
    AppActions.setupView(this);

    Button button = findViewById(R.id.lock_button);
    button.setOnClickListener(v -> notifyLockClicked(listener, v));

    try {
      // Any failure here, such as unparsable JSON or no "gallery_lock" object, is swallowed by the
      // catch below, so the layout text stays as is; changes already applied before the failure
      // remain.
      JSONObject message = new JSONObject(RemoteConfig.getPurchaseScreenValue());
      JSONObject gallery = message.getJSONObject("gallery_lock");
      TextView title = findViewById(R.id.lock_title);
      title.setText(gallery.optString("title", getContext().getString(R.string.purchase_title)));
      // optString returns an empty string when the key is absent, so the body text stays hidden
      // unless the JSON supplies some.
      String text = gallery.optString("text");
      if (!TextUtils.isEmpty(text)) {
        TextView textView = findViewById(R.id.lock_text);
        PurchaseActivity.setHighlightedText(text, textView, textView.getCurrentTextColor());
        textView.setVisibility(View.VISIBLE);
      }
      String buttonText = gallery.optString("button");
      if (!TextUtils.isEmpty(buttonText)) {
        button.setText(buttonText);
      }
    } catch (Exception ignored) {
    }
  }

  public interface LockListener {
    void onLockClicked();
  }

}
