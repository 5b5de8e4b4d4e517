/*
 * Shows a horizontal strip of issue covers and reports taps on it through StripListener. The
 * constructor derives a fixed cover size from a dimension and hides the panel. bind with a list
 * rebuilds the strip with one ImageView per issue, stopping once the covers overflow the screen
 * width, then shows the panel and hides the progress bar. bind with null keeps the panel hidden
 * and shows the progress bar instead.
 */
package app.home.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.article.DownloadTask;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;
import cz.alvozo.computer.ui.CircleProgressBar;

import java.util.ArrayList;

public class IssueStripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private final LinearLayout content;
	private final View panel;
	private final int stripHeight;
	private final int stripWidth;
	private final CircleProgressBar progressBar;
	private StripListener listener;

	private IssueStripHolder(View root) {
		super(root);
		panel = root.findViewById(R.id.panel);
		content = root.findViewById(R.id.content);
		progressBar = root.findViewById(R.id.progressbar);
		// For example, a 170 px strip height gives a width of 600 * 170 / 850 = 120 px;
		// multiplying first keeps integer precision.
		stripHeight = (int) root.getResources().getDimension(R.dimen.issue_strip_height);
		// cover aspect ratio 600:850
		stripWidth = 600 * stripHeight / 850;
		panel.setVisibility(View.GONE);
		root.findViewById(R.id.selector).setOnClickListener(this);
	}

	public static IssueStripHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new IssueStripHolder(inflater.inflate(R.layout.cell_issue_strip, parent, false));
	}

	public IssueStripHolder setListener(StripListener listener) {
		this.listener = listener;
		return this;
	}

	public void bind(ArrayList<DownloadTask> issues) {
		if (issues != null) {
			Context context = content.getContext();
			// Removes the old covers first, so a recycled holder does not append to the previous
			// strip.
			content.removeAllViews();
			int left = (int) (context.getResources().getDimension(R.dimen.margin_8));
			int screenWidth = Tools.getScreenWidth(context);
			// A single LayoutParams object is shared by every cover, each with a right margin of
			// margin_8.
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(stripWidth, stripHeight);
			params.setMargins(0, 0, left, 0);
			int totalWidth = 0;
			for (int i = 0; i < issues.size(); i++) {
				DownloadTask issue = issues.get(i);
				ImageView image = new ImageView(context);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				content.addView(image);
				Image.set(issue.getUrl())
						.to(image);
				// Each cover adds its width plus margin. The loop stops right after the first
				// cover that pushes the total past the screen width, so that cover may be partly
				// off-screen and later issues are never added. For example, 120 px covers with a
				// 24 px margin on a 1080 px screen take 144 px each, and the eighth brings the
				// total to 1152 and ends the loop.
				totalWidth += (stripWidth + left);
				// stop once the strip is wider than the screen
				if (totalWidth > screenWidth) break;
			}
			// An empty list still shows the panel, just with no covers.
			panel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		else {
			panel.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) listener.onStripClick();
	}

	public interface StripListener {
		void onStripClick();
	}
}
