/*
 * Two-option toggle in which exactly one of two filter views is selected at a time, starting with
 * the first. A tap on the unselected view swaps the selection and tells the listener whether the
 * second option is now active. setFilterSelected changes the selection without any callback.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.article2.AppActions;
import cz.alvozo.computer.R;

public class IssueFilterHolder extends RecyclerView.ViewHolder {
	private final View firstFilter, secondFilter;
	private FilterListener listener;

	private IssueFilterHolder(View root) {
		super(root);

		AppActions.setupView(root);

		firstFilter = root.findViewById(R.id.filter_1);
		secondFilter = root.findViewById(R.id.filter_2);
		// The first filter starts selected, which corresponds to the false state reported by
		// onFilterChanged.
		firstFilter.setSelected(true);
		secondFilter.setSelected(false);
		firstFilter.setOnClickListener(this::onFirstFilterClick);
		secondFilter.setOnClickListener(this::onSecondFilterClick);
	}

	public static IssueFilterHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new IssueFilterHolder(inflater.inflate(R.layout.cell_issue_filter, parent, false));
	}

	private void onFirstFilterClick(View v) {
		// A tap on the filter that is already selected is ignored, so the listener hears only real
		// changes.
		if (!firstFilter.isSelected()) {
			firstFilter.setSelected(true);
			secondFilter.setSelected(false);
			if (listener != null) listener.onFilterChanged(false);
		}
	}

	private void onSecondFilterClick(View v) {
		if (!secondFilter.isSelected()) {
			secondFilter.setSelected(true);
			firstFilter.setSelected(false);
			if (listener != null) listener.onFilterChanged(true);
		}
	}

	/**
	 * true selects the second filter and false selects the first; no listener callback is fired
	 * here.
	 */
	public void setFilterSelected(boolean selected) {
		if (!selected) {
			firstFilter.setSelected(true);
			secondFilter.setSelected(false);
		}
		else {
			firstFilter.setSelected(false);
			secondFilter.setSelected(true);
		}
	}

	public IssueFilterHolder setListener(FilterListener listener) {
		this.listener = listener;
		return this;
	}

	public interface FilterListener {
		/**
		 * isFree is true when the second filter is selected and false when the first is.
		 */
		void onFilterChanged(boolean isFree);
	}
}
