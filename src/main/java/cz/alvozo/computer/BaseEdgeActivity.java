package cz.alvozo.computer;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.dornetix.tools.NetworkStateReceiver;
import cz.dornetix.tools.Tools;

import app.article2.PrefsStore;

/**
 * Screen drawn edge to edge, under the status and navigation bars. The subclass passes its root
 * view to setupEdgeToEdge and keeps its own views clear of the bars in applyInsets or
 * onInsetsChanged. It also hears of connection changes while it is in front.
 */
public class BaseEdgeActivity extends AppCompatActivity implements NetworkStateReceiver.Listener {
    private final NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists built before the first insets arrive pad their end by this height.
        App.setNavigationBarHeight(Tools.getNavigationBarHeight(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkReceiver.register(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        networkReceiver.unregister(this);
    }

    /**
     * Lets the window draw under the system bars and sends their sizes to applyInsets whenever
     * they change, starting now. The side insets of a landscape navigation bar pad the root.
     */
    protected void setupEdgeToEdge(View root) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyInsets);
        ViewCompat.requestApplyInsets(root);
    }

    private WindowInsetsCompat onApplyInsets(View root, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(insets.left, root.getPaddingTop(), insets.right, root.getPaddingBottom());
        applyInsets(insets.top, insets.bottom);
        return windowInsets;
    }

    /**
     * Heights of the status bar (top) and the navigation bar (bottom) in pixels. Passes them to
     * onInsetsChanged; a subclass that lays out both edges itself overrides this one.
     */
    protected void applyInsets(int top, int bottom) {
        onInsetsChanged(top, bottom);
    }

    protected void onInsetsChanged(int top, int bottom) {
    }

    /**
     * Hides the navigation bar while the "hide soft keys" setting is on; a swipe from the edge
     * shows it for a moment.
     */
    protected void updateSoftkeysVisibility() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (PrefsStore.isSoftkeysHidden(this)) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
    }
}
