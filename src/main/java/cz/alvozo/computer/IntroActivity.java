/*
 * Runs a five-page onboarding flow. A ViewPager of intro fragments drives a row of animated dots,
 * the Next/Finish button label, and a sideways parallax scroll of a background image that the user
 * cannot drag. The Next button moves forward one page at a time. On the last page it either asks
 * for the notification permission on Android 13 and later, or completes at once. Completing or
 * pressing back sets the activity result and finishes. Only success stores page index 2 in
 * PrefsStore.
 */
package cz.alvozo.computer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import transition.Transitions;

import cz.dornetix.tools.Tools;

import app.article2.Analytics;
import app.article2.PrefsStore;

import news.IntroPageFragment;

public class IntroActivity extends BaseEdgeActivity implements ViewPager.OnPageChangeListener {
    private ViewGroup contentPanel;
    private HorizontalScrollView scrollView;
    private ViewPager pager;
    /**
     * Both widths are in pixels, and their difference is the background's scroll range in
     * onPageScrolled. imageWidth stays 0 until the posted scaleBackground call runs.
     */
    private int screenWidth;
    private int imageWidth;
    private PagesAdapter pagesAdapter;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        screenWidth = Tools.getScreenWidth(this);

        // Get UI references
        contentPanel = findViewById(R.id.content_panel);
        scrollView = findViewById(R.id.hscrollview);
        pager = findViewById(R.id.view_pager);
        nextButton = findViewById(R.id.button_next);

        // Disable scrolling
        scrollView.setOnTouchListener(IntroActivity::blockTouch);

        // Config view pager for intro pages
        pagesAdapter = new PagesAdapter(getSupportFragmentManager());
        pager.setAdapter(pagesAdapter);
        // Keeps up to two pages on each side of the current one alive, so neighbouring fragments
        // are not rebuilt while swiping.
        pager.setOffscreenPageLimit(2); // optimization
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);

        // Hook on button
        nextButton.setOnClickListener(this::onNextClicked);
        setupEdgeToEdge(findViewById(R.id.activity_intro));

        // Prepare animations
        dotMarkAnimation = AnimationUtils.loadAnimation(this, R.anim.dot_mark);
        dotUnmarkAnimation = AnimationUtils.loadAnimation(this, R.anim.dot_unmark);
        dotStallAnimation = AnimationUtils.loadAnimation(this, R.anim.dot_stall);

        // Update intro pager dots (dot_panel)
        dotPanel = findViewById(R.id.dot_panel);
        // currentDot starts at -1, so this first call always counts as a change: it plays the dot
        // animations and sets the button label for page 0.
        updateDots(0);

        // Fit the background image once it is laid out
        final ImageView bg = findViewById(R.id.bg_image);
        // Posted so the code runs after layout, when getWidth and getHeight return real sizes
        // rather than 0.
        bg.post(() -> scaleBackground(bg));

        // Update preferences and log screen view
        PrefsStore.setPageIndex(1, this);
        Analytics.logScreenView("Onboarding", this);
    }

    /**
     * Returning true marks the event as handled, so the scroll view never scrolls from a finger
     * drag.
     */
    private static boolean blockTouch(View view, MotionEvent event) {
        return true;
    }

    private Animation dotMarkAnimation;
    private Animation dotUnmarkAnimation;
    private Animation dotStallAnimation;
    private LinearLayout dotPanel;
    /**
     * -1 matches no child index, so the first updateDots call never plays the unmark animation.
     */
    private int currentDot = -1;

    private void onNextClicked(View view) {
        advance();
    }

    /**
     * Runs only when the image is narrower than the scroll view. The height is set to the scroll
     * width times the image's height/width ratio, then layout is requested. For example, an
     * 800x1200 image in a 1080-wide scroll view has ratio 1.5 and gets height 1620.
     */
    private void scaleBackground(ImageView imageView) {
        if (imageView.getWidth() < scrollView.getWidth()) {
            // Scale image horizontally to fit width
            float ratio = (float) imageView.getHeight() / imageView.getWidth();
            imageView.getLayoutParams().height = (int) (scrollView.getWidth() * ratio);
            imageView.requestLayout();
        }
        imageWidth = imageView.getWidth();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Rounds the swipe to the nearest page. Position 1 with offset 0.6 marks dot 2, while
        // offset 0.4 keeps dot 1.
        final int i = positionOffset >= .5 ? position + 1 : position;
        updateDots(i);

        // Scroll image
        int dx = (int) ((imageWidth - screenWidth) * (position + positionOffset) / (pagesAdapter.getCount() - 1));
        // Spreads the overall swipe progress across the image's extra width. With imageWidth 2000,
        // screenWidth 1000 and 5 pages, page 2 gives 1000*2/4 = 500 and page 4 gives 1000, the
        // right edge.
        scrollView.setScrollX(dx);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void showFinishLabel() {
        // Starting a delayed transition on contentPanel before setText animates the resulting
        // layout change of the button.
        Transitions.beginDelayed(contentPanel);
        nextButton.setText(R.string.intro_finish);
    }

    private void showNextLabel() {
        Transitions.beginDelayed(contentPanel);
        nextButton.setText(R.string.intro_next);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the flow as cancelled; PrefsStore keeps the index set in onCreate.
        finishOnboarding(false); // cancel
    }

    /**
     * Both branches call finish, so the caller always receives either RESULT_OK or
     * RESULT_CANCELED.
     */
    private void finishOnboarding(boolean success) {
        if (success) {
            PrefsStore.setPageIndex(2, this);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void advance() {
        // Any page before the last just moves forward with animation. On the last page, Android 13
        // (TIRAMISU) and later go through the POST_NOTIFICATIONS runtime permission before
        // finishing.
        if (pager.getCurrentItem() < pagesAdapter.getCount() - 1) {
            // next page
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // trigger the dialog, finish when the user responds
            requestNotificationPermission();
        } else {
            // nothing else to do
            finishOnboarding(true);
        }
    }

    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // When not yet granted, the system dialog's answer arrives in
            // onRequestPermissionsResult, which ends onboarding.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
        } else {
            // permission granted, onboarding completed
            finishOnboarding(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ends onboarding as success whatever the request code and whether the permission was
        // granted or denied.
        finishOnboarding(true);
    }

    private void updateDots(int newDot) {
        // onPageScrolled calls this on every scroll frame, so work is done only when the marked
        // dot actually changes.
        if (newDot != currentDot) {
            // Animate dots
            for (int i = 0; i < dotPanel.getChildCount(); i++) {
                final View child = dotPanel.getChildAt(i);
                if (i == newDot) {
                    child.startAnimation(dotMarkAnimation);
                } else if (i == currentDot) {
                    child.startAnimation(dotUnmarkAnimation);
                } else {
                    child.startAnimation(dotStallAnimation);
                }
            }
            // Animate the change of next to finish label
            if (newDot == pagesAdapter.getCount() - 1) {
                contentPanel.post(this::showFinishLabel);
            } else if (newDot == pagesAdapter.getCount() - 2) {
                contentPanel.post(this::showNextLabel);
            } else {
                nextButton.setText(R.string.intro_next);
            }
            // Set new current dot
            currentDot = newDot;
        }
    }

    @Override
    protected void applyInsets(int statusPadding, int navigationPadding) {
        super.applyInsets(statusPadding, navigationPadding);
        // Apply status bar height into top panel
        findViewById(R.id.top_panel).setPadding(0, statusPadding, 0, 0);
        // Apply navigation bar height into content panel
        contentPanel.setPadding(0 ,0, 0, navigationPadding);
    }

    /**
     * Builds a fresh IntroPageFragment for each index. The fixed count of 5 also sets the number
     * of dot positions, the last-page check and the parallax divisor.
     */
    private static class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return IntroPageFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
