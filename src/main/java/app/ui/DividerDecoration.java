/*
 * Draws a divider drawable below each visible row of a RecyclerView, on top of the rows, spanning
 * the list's width minus its left and right padding. Subclasses can skip rows by overriding
 * shouldDrawDivider, which receives the adapter position. While the item animator runs, the
 * divider under a row is hidden when the next row is moving up over it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cz.alvozo.computer.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    protected DividerDecoration(Context context) {
        // The drawable is loaded once and reused; its alpha and bounds are set again for every row
        // drawn.
        divider = context.getResources().getDrawable(R.drawable.divider);
    }

    @Override
    public void onDrawOver(@Nullable Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left;
        int right;

        final boolean animate = parent.getItemAnimator() != null && parent.getItemAnimator().isRunning();
        final int childCount = parent.getChildCount();

        left = parent.getPaddingLeft();
        right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            View nextChild = null;
            // The next row is looked up only while an animation runs, so the hiding rule below
            // applies only then.
            if (animate && i + 1 < childCount)
                nextChild = parent.getChildAt(i + 1);

            final int position = parent.getChildAdapterPosition(child);
            // Children for which getChildAdapterPosition gives a negative value get no divider.
            if (position < 0)
                continue;

            if (!shouldDrawDivider(position))
                continue;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts at the row's bottom edge, shifted by its translation and bottom
            // margin, and is as tall as the drawable; e.g. bottom 200, translation 0, margin 4 and
            // height 2 give 204 to 206.
            int top = child.getBottom() + (int) child.getTranslationY() + params.bottomMargin;

            int bottom = top + divider.getIntrinsicHeight();

            // hide the divider while the next item is moving up over it
            int alpha = (int) (child.getAlpha() * 255);
            // The alpha follows the row's own fade (row alpha 0.5 gives 127); it is zeroed only
            // when this row is at rest and the next one sits above its resting spot.
            if (nextChild != null && child.getTranslationY() == 0 && nextChild.getTranslationY() < 0)
                alpha = 0;

            divider.setAlpha(alpha);
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * The default draws under every row; override it to return false for positions that get none.
     */
    public boolean shouldDrawDivider(int position) {
        return true;
    }

}
