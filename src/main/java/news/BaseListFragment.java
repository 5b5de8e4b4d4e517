/*
 * Provides a reusable list screen: a swipe-to-refresh RecyclerView with an overlay that shows a
 * progress bar while loading, or a message, icon and retry button on failure. A refresh starts
 * from a swipe, from the retry button, or from onResume once enough time has passed since
 * lastRefreshTime, and all three routes go through onRefresh to loadData, which subclasses
 * override. Subclasses report progress back through setLoading, setRefreshing, showError and
 * showErrorOnce. The last refresh time and the error-shown flag are kept in the saved instance
 * state so they survive recreation.
 */
package news;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.tools.DataManager;
import cz.alvozo.computer.App;
import cz.alvozo.computer.AppConstants;
import cz.alvozo.computer.R;
import cz.alvozo.computer.ui.CircleProgressBar;

import app.article2.AppActions;

/**
 * base list fragment
 */
public class BaseListFragment extends Fragment implements AppConstants {

    // data / const
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recycler;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    private Button retryButton;
    private CircleProgressBar progressBar;

    /**
     * Bundle keys under which onSaveInstanceState stores, and onCreateView restores,
     * lastRefreshTime and errorShown.
     */
    private final String TIME_KEY = "tim";
    private final String MSG_KEY = "msg";

    // status
    protected long lastRefreshTime = 0;
    /**
     * Mirrors the last setLoading call; onSwipeRefresh reads it to ignore swipes while a load is
     * running.
     */
    private boolean loading = false;
    /**
     * Remembered so that a newly created view restores the spinner state in onCreateView.
     */
    private boolean refreshing = false;
    /**
     * True only for error codes other than -3; decides whether showError shows the retry button.
     */
    private boolean showingError = false;
    /**
     * Set by showErrorOnce once a message was displayed, and cleared by a user swipe or by
     * showError with code 0; it is saved so a recreated screen does not repeat the message.
     */
    private boolean errorShown = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up below is used without a null check, so the layout must contain all
        // of these ids.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_recycler, container, false);

        // base fragment views
        emptyView = v.findViewById(R.id.empty_view);
        emptyText = v.findViewById(R.id.text);
        emptyImage = v.findViewById(R.id.image);
        retryButton = v.findViewById(R.id.button);
        progressBar = v.findViewById(R.id.progressbar);

        // base fragment
        retryButton.setOnClickListener(this::onRetryClick);
        // The overlay stays hidden until setLoading or setEmptyMessage shows it.
        emptyView.setVisibility(View.GONE);

        // swipe refresh
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.red);
        // Applies the stored flag, so a view recreated during a refresh keeps showing the spinner.
        swipeRefresh.setRefreshing(refreshing);
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        recycler = v.findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setPadding(0, 0, 0, App.getNavigationBarHeight());

        // Saved values overwrite the fields each time the view is rebuilt from a saved state,
        // before onResume compares lastRefreshTime.
        if (savedInstanceState!=null) {
            lastRefreshTime = savedInstanceState.getLong(TIME_KEY);
            errorShown = savedInstanceState.getBoolean(MSG_KEY);
        }

        return v;
    }

    private void onRetryClick(View v) {
        retry();
    }
//endregion


//region load data / update
    @Override
    public void onResume() {
        super.onResume();

        // auto refresh after 10 min (forced after 30 min)
        long diff = System.currentTimeMillis() - lastRefreshTime;
        if (diff >= 600000L)
            onRefresh(diff >= 1800000L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(TIME_KEY, lastRefreshTime);
        outState.putBoolean(MSG_KEY, errorShown);
    }

    /**
     * Empty hook; subclasses start their load here and report back through setLoading,
     * setRefreshing and showError.
     */
    protected void loadData() {

    }

    /**
     * executed when user swipes down to refresh, on retry or on resume after a while
     * @param forced    passed on to subclasses
     */
    protected void onRefresh(boolean forced) {
        loadData();
    }

    /**
     * Entry point for the retry button; it never asks for a forced refresh.
     */
    public void retry() {
        onRefresh(false);
    }

    private void onSwipeRefresh() {
        // While loading, the gesture is undone by turning the spinner off. Otherwise errorShown is
        // cleared so that a failure after a manual refresh can be reported again.
        if (!loading) {
            errorShown = false;
            onRefresh(false);
        }
        else
            setRefreshing(false);
    }
    //endregion


//region UI
    public void setEmptyIcon(int resId) {
        emptyImage.setImageResource(resId);
    }

    /**
     * Text, image and retry button are hidden on every call, so starting a load clears any earlier
     * error; passing false also hides the whole overlay.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;

        // reset views visibility
        emptyText.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty message hides the whole overlay. Otherwise the image appears only if an icon
     * was set earlier, for example by setEmptyIcon in showError.
     */
    public void setEmptyMessage(String msg) {
        emptyText.setText(msg);

        // no message, no image
        if (TextUtils.isEmpty(msg)) {
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
            // show image in message has one to show
            emptyImage.setVisibility(emptyImage.getDrawable()!=null? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeRefresh.setRefreshing(refreshing);
    }

    public void showError(int errorCode) {
        progressBar.setVisibility(View.GONE);

        // Code 0 hides the overlay and resets errorShown. Any other code gets its text from
        // DataManager: -3 shows the no-internet icon without a retry button, and every other code
        // shows the error icon with a retry button.
        if (errorCode!=0) {
            String msg = DataManager.getErrorMessage(errorCode, progressBar.getContext());

            // no internet icon or error icon
            if (errorCode==-3) {
                setEmptyIcon(R.drawable.ic_no_internet);
                showingError = false;
            }
            else {
                setEmptyIcon(R.drawable.ic_error);
                showingError = true;
            }

            setEmptyMessage(msg);
            retryButton.setVisibility(showingError? View.VISIBLE : View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            errorShown = false;
        }
    }

    // prevent showing error more than once
    public void showErrorOnce(int errorCode) {
        if (!errorShown)
            errorShown = AppActions.showErrorMessage(errorCode, this);
    }
// endregion
}
