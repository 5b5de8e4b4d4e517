/*
 * Shows a category header with an upper-cased title and a subtitle that appears only when the
 * category has articles. bind stores the adapter position, and a tap hands it back through
 * HeaderClickListener.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.Category;
import app.article2.AppActions;
import cz.alvozo.computer.R;

import java.util.Locale;

public class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private final TextView title;
	private final TextView subtitle;
	private HeaderClickListener listener;
	/**
	 * Position saved by bind; a tap before bind reports 0.
	 */
	private int position;

	private HeaderHolder(View root) {
		super(root);
		AppActions.setupView(root);
		this.title = root.findViewById(R.id.header_title);
		this.subtitle = root.findViewById(R.id.header_subtitle);
		root.findViewById(R.id.selector).setOnClickListener(this);
	}

	public static HeaderHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new HeaderHolder(inflater.inflate(R.layout.header_homepage, parent, false));
	}

	public void bind(Category category, int position) {
		this.position = position;
		// Upper-casing uses the device's default locale, so the result follows that locale's case
		// rules.
		this.title.setText(category.getName().toUpperCase(Locale.getDefault()));
		// A null or empty article list hides the subtitle with INVISIBLE rather than GONE, which
		// keeps its space in the layout so the header does not shift.
		if (category.getArticles() != null && category.getArticles().size() > 0) {
			this.subtitle.setVisibility(View.VISIBLE);
		}
		else {
			this.subtitle.setVisibility(View.INVISIBLE);
		}
	}

	public HeaderHolder setListener(HeaderClickListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) listener.onHeaderClick(position);
	}

	public interface HeaderClickListener {
		void onHeaderClick(int position);
	}
}
