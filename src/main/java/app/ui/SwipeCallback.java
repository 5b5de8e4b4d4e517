package app.ui;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import app.home.cells.ArticleHolder;

/**
 * Only ArticleHolder rows take part; for them, the holder's content view is what gets passed to
 * f_2.e_2.i().
 */
public class SwipeCallback extends f_2.h_2 {

    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public void B(@Nullable RecyclerView.e0_2 viewHolder, int actionState) {

        // A null holder goes straight to super; super runs in every case, after the content
        // hand-off.
        if (viewHolder != null && viewHolder instanceof ArticleHolder)
            f_2.e_2.i().b(((ArticleHolder) viewHolder).content);

        super.B(viewHolder, actionState);
    }

    @Override
    public int E(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.e0_2 viewHolder) {

        // Any other holder gets 0 here instead of the directions given to the constructor.
        if (!(viewHolder instanceof ArticleHolder))
            return 0;

        return super.E(recyclerView, viewHolder);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.e0_2 viewHolder) {

        if (viewHolder instanceof ArticleHolder)
            f_2.e_2.i().a(((ArticleHolder) viewHolder).content);

        super.c(recyclerView, viewHolder);
    }

    @Override
    public void C(@NonNull RecyclerView.e0_2 viewHolder, int i) {
        // Without a listener the call does nothing; super is never called from this method.
        if (listener != null) {
            listener.onSwiped(viewHolder.p());
        }
    }

    @Override
    public void v(Canvas c, RecyclerView recyclerView, RecyclerView.e0_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // For ArticleHolder, super is skipped entirely and only content is passed on; w below
        // follows the same rule.
        if (viewHolder instanceof ArticleHolder)
            f_2.e_2.i().d(
                    c,
                    recyclerView,
                    ((ArticleHolder) viewHolder).content,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        else
            super.v(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void w(Canvas c, RecyclerView recyclerView, RecyclerView.e0_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (viewHolder instanceof ArticleHolder)
            f_2.e_2.i().c(
                    c,
                    recyclerView,
                    ((ArticleHolder) viewHolder).content,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        else
            super.w(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean z(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.e0_2 viewHolder, @NonNull RecyclerView.e0_2 target) {
        // Always false, whatever the holder and target.
        return false;
    }

    public interface SwipeListener {

        void onSwiped(int position);

    }

}
