/*
 * Configures ItemTouchHelper for a RecyclerView in which only ArticleHolder rows can be swiped and
 * a drag never moves a row. For those rows the default UI util acts on the holder's content view
 * rather than the whole item, so selection, drawing during the gesture and the reset all move only
 * that view. A finished swipe reports the row's adapter position to the listener given through
 * setListener.
 */
package app.ui;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.home.cells.ArticleHolder;

/**
 * Only ArticleHolder rows take part; for them, the holder's content view is what gets passed to
 * ItemTouchHelper.Callback.getDefaultUIUtil().
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Optional; while it is null, finished swipes are not reported anywhere.
     */
    private SwipeListener listener;

    /**
     * Both direction masks go to SimpleCallback; the swipe mask is used only for ArticleHolder
     * rows, see getSwipeDirs.
     */
    public SwipeCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {

        // The content view is marked selected before the base class handles the change; other
        // holder types get only the base behaviour.
        if (viewHolder != null && viewHolder instanceof ArticleHolder)
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(((ArticleHolder) viewHolder).content);

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        // Returning 0 turns swiping off for every row that is not an ArticleHolder.
        if (!(viewHolder instanceof ArticleHolder))
            return 0;

        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Resets the content view that onSelectedChanged and onChildDraw changed, then lets the
        // base class reset the item.
        if (viewHolder instanceof ArticleHolder)
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(((ArticleHolder) viewHolder).content);

        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The direction argument is not used; only the adapter position is passed on, which is
        // RecyclerView.NO_POSITION (-1) if the row has already left the adapter.
        if (listener != null) {
            listener.onSwiped(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // For ArticleHolder, super is skipped entirely and only content is passed on;
        // onChildDrawOver below follows the same rule.
        if (viewHolder instanceof ArticleHolder)
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(
                    c,
                    recyclerView,
                    ((ArticleHolder) viewHolder).content,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        else
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (viewHolder instanceof ArticleHolder)
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(
                    c,
                    recyclerView,
                    ((ArticleHolder) viewHolder).content,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        else
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves a row to the target position.
        return false;
    }

    /**
     * Receives the adapter position of each finished swipe.
     */
    public interface SwipeListener {

        void onSwiped(int position);

    }

}
