/*
 * Wraps a plain View in a RecyclerView holder for rows that show nothing, with static factories as
 * the only way in because the constructor is private.
 */
package app.home.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyHolder extends RecyclerView.ViewHolder {

	private final View view;

	public static EmptyHolder createEmpty(Context context) {
		return new EmptyHolder(new View(context));
	}

	public static EmptyHolder createWithHeight(Context context, int height) {
		View view = new View(context);
		// Width fills the parent while the height is the given value in pixels, so the row
		// reserves exactly that much space.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return new EmptyHolder(view);
	}

	public static EmptyHolder createInGroup(ViewGroup parent) {
		return createEmpty(parent.getContext());
	}

	public static EmptyHolder createInGroupWithHeight(ViewGroup parent, int height) {
		return createWithHeight(parent.getContext(), height);
	}

	public static EmptyHolder wrap(View view) {
		return new EmptyHolder(view);
	}

	private EmptyHolder(View view) {
		super(view);
		this.view = view;
	}

	public View getContentView() {
		return view;
	}
}
