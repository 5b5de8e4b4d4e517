/*
 * Gives list adapters a paging trigger that fires when a row is attached. The subclass reports the
 * load-more row's type, and the attach callback checks hasMore and loading. loadMore then sets
 * loading before the subclass hook runs, so a second attach waits. The two flags are the only
 * state, and only the subclass clears loading.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.home.cells.EmptyHolder;

import cz.alvozo.computer.R;

/**
 * List adapter that ends with a load-more row (view type 1001) while further pages may follow.
 * When that row comes into view with hasMore set and no page loading, loadMore runs. The subclass
 * starts its page load there and clears loading when the page has arrived.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LOAD_MORE = 1001;

    /**
     * Set by the subclass while another page may exist; the subclass adds or drops the load-more
     * row to match.
     */
    protected boolean hasMore = false;
    /**
     * True from loadMore until the subclass has taken the page in.
     */
    protected boolean loading = false;

    /**
     * Creates the load-more row, and an empty view for any other type the subclass does not
     * create itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOAD_MORE)
            return EmptyHolder.wrap(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_load_more, parent, false));

        // Any other type that reaches this base method gets an empty holder, so an unhandled type
        // still yields a row instead of null.
        return EmptyHolder.createInGroup(parent);
    }

    /**
     * Subclasses bind their rows without calling this class, so the load is started when the row
     * is attached rather than bound.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Both flags must allow it. With hasMore false the row is ignored, and while a page loads,
        // scrolling the row away and back does not start a second load.
        if (holder.getItemViewType() == TYPE_LOAD_MORE && hasMore && !loading)
            loadMore();
    }

    /**
     * Marks a page as loading, so the row does not ask again, and hands over to onLoadMore.
     */
    protected void loadMore() {
        // Set before the hook runs, so a load that finishes at once and clears loading inside
        // onLoadMore is not overwritten afterwards.
        loading = true;
        onLoadMore();
    }

    /**
     * Hook for the subclass that starts its page load.
     */
    protected void onLoadMore() {
    }
}
