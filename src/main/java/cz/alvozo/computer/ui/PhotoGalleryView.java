/*
 * Renders a gallery summary card: up to three thumbnail panels with lock icons, the photo count
 * and a pluralised label. initViews must run first, since it looks up every child view, tags the
 * panels and hides all lock icons. updateCount lays out empty placeholders from a count alone,
 * while setPhotoGallery fills panels with thumbnails from a Gallery. Both drop the third panel on
 * screens narrower than 360 dp. A click on a panel reports its index, 0 to 2, to the listener.
 */
package cz.alvozo.computer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.article.Attachment;
import app.article.Gallery;

import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

public class PhotoGalleryView extends LinearLayout implements View.OnClickListener {
  private FrameLayout panel1;
  private FrameLayout panel2;
  private FrameLayout panel3;
  private ImageView image1;
  private ImageView image2;
  private ImageView image3;
  private ImageView lockIcon1;
  private ImageView lockIcon2;
  private ImageView lockIcon3;
  private TextView titleView;
  private TextView subtitleView;
  private OnPanelClickListener listener;

  public interface OnPanelClickListener {
    void onPanelClick(int index);
  }

  public PhotoGalleryView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A missing photo leaves the panel INVISIBLE so the other panels keep their positions.
   */
  private void bindPanel(int index, View panel, ImageView image, Gallery gallery) {
    Attachment photo = gallery.getPhoto(index);
    if (photo != null) {
      panel.setVisibility(VISIBLE);
      Image.set(photo.getThumbnailUrl())
        .to(image);
    } else {
      panel.setVisibility(INVISIBLE);
    }
  }

  /**
   * Each icon shows when the level is at or below its position. Example: level 2 hides icon 1 and
   * shows 2 and 3; a level of 4 or more, or of zero and below, hides all three.
   */
  private void setLocks(int lockLevel) {
    if (lockLevel > 0) {
      lockIcon1.setVisibility(lockLevel <= 1 ? VISIBLE : GONE);
      lockIcon2.setVisibility(lockLevel <= 2 ? VISIBLE : GONE);
      lockIcon3.setVisibility(lockLevel <= 3 ? VISIBLE : GONE);
    } else {
      lockIcon1.setVisibility(GONE);
      lockIcon2.setVisibility(GONE);
      lockIcon3.setVisibility(GONE);
    }

  }

  public void initViews() {
    panel1 = findViewById(R.id.panel_1);
    panel2 = findViewById(R.id.panel_2);
    panel3 = findViewById(R.id.panel_3);
    image1 = findViewById(R.id.image_1);
    image2 = findViewById(R.id.image_2);
    image3 = findViewById(R.id.image_3);
    lockIcon1 = findViewById(R.id.gallery_lock_1);
    lockIcon2 = findViewById(R.id.gallery_lock_2);
    lockIcon3 = findViewById(R.id.gallery_lock_3);
    titleView = findViewById(R.id.gallery_title);
    subtitleView = findViewById(R.id.gallery_subtitle);

    // The card itself is tagged 0, so a tap outside the panels reports index 0.
    setTag(0);
    setOnClickListener(this);
    panel1.setTag(0);
    panel1.setOnClickListener(this);
    panel2.setTag(1);
    panel2.setOnClickListener(this);
    panel3.setTag(2);
    panel3.setOnClickListener(this);
    // Short.MAX_VALUE is above every icon's position, so all locks start hidden.
    setLocks(Short.MAX_VALUE);
    if (!Tools.isPhoneDevice(getContext())) {
      LinearLayout panel = findViewById(R.id.gallery_count_panel);
      // Assumes the count panel sits in a RelativeLayout; off phones it is pinned to the right
      // with the dp_10 dimension as side padding.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      int padding = (int) getResources().getDimension(R.dimen.dp_10);
      panel.setPadding(padding, 0, padding, 0);
    }
  }

  public void updateCount(int photoCount, int lockLevel) {
    setLocks(lockLevel);
    panel1.setVisibility(photoCount >= 1 ? VISIBLE : INVISIBLE);
    // Images are cleared so a reused card shows no stale thumbnails until new ones are bound.
    image1.setImageBitmap(null);
    panel2.setVisibility(photoCount >= 2 ? VISIBLE : INVISIBLE);
    image2.setImageBitmap(null);
    if (Tools.getScreenWidthDp(getContext()) >= 360) {
      panel3.setVisibility(photoCount >= 3 ? VISIBLE : INVISIBLE);
      image3.setImageBitmap(null);
    } else {
      panel3.setVisibility(GONE);
    }
    titleView.setText(Integer.toString(photoCount));
    subtitleView.setText(getResources().getQuantityString(R.plurals.gallery_photo, photoCount));
    titleView.setVisibility(VISIBLE);
    subtitleView.setVisibility(VISIBLE);
  }

  @Override
  public void onClick(View v) {
    int index = 0;
    try {
      // A missing or non-integer tag makes the cast throw; the index then stays 0.
      index = (int) v.getTag();
    } catch (Exception ignored) {
    }
    if (listener != null) {
      listener.onPanelClick(index);
    }
  }

  public void setListener(OnPanelClickListener listener) {
    this.listener = listener;
  }

  public void setPhotoGallery(Gallery gallery) {
    if (gallery != null) {
      setLocks(gallery.getLockLevel());
      bindPanel(0, panel1, image1, gallery);
      bindPanel(1, panel2, image2, gallery);
      if (Tools.getScreenWidthDp(getContext()) >= 360) {
        bindPanel(2, panel3, image3, gallery);
      } else {
        panel3.setVisibility(GONE);
      }
      int photoCount = gallery.getPhotoCount();
      titleView.setText(Integer.toString(photoCount));
      subtitleView.setText(getResources().getQuantityString(R.plurals.gallery_photo, photoCount));
      titleView.setVisibility(VISIBLE);
      subtitleView.setVisibility(VISIBLE);
    } else {
      // Without a gallery the panels keep their space, but the count texts are removed from the
      // layout.
      panel1.setVisibility(INVISIBLE);
      panel2.setVisibility(INVISIBLE);
      panel3.setVisibility(INVISIBLE);
      subtitleView.setVisibility(GONE);
      titleView.setVisibility(GONE);
    }

  }
}
