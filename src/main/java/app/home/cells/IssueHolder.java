/*
 * Shows two issues side by side. Each side is backed by a DownloadTask and has a cover, date,
 * size, action button, download panel and circular progress view. bind stores both tasks, hides
 * any side whose task is null, and calls bindPart for each remaining side. bindPart registers this
 * holder as the task's listener, so onDownloadChanged can re-run bindPart for the side whose key
 * matches. Button taps go through dispatchAction and panel taps through dispatchActionChecked,
 * which pick a listener callback from the task state and the archive subscription.
 */
package app.home.cells;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.article.DownloadTask;
import app.article2.AppActions;
import app.article2.SubscriptionManager;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;
import cz.alvozo.computer.ui.CirclePercentProgressbar;

public class IssueHolder extends RecyclerView.ViewHolder implements DownloadTask.DownloadListener {
	/**
	 * Fields come in left and right pairs, suffixed 1 and 2. downloadIcon3 and downloadIcon4 are
	 * the second icons of the left and right sides, as bindPart receives them.
	 */
	private final View panel1, panel2;
	private final ImageView image1, image2;
	private final TextView date1, date2;
	private final TextView size1, size2;
	private final ImageButton button1, button2;
	private final View downloadPanel1, downloadPanel2;
	private final View cover1, cover2;
	private final ImageView downloadIcon1, downloadIcon2;
	private final ImageView downloadIcon3, downloadIcon4;
	private final CirclePercentProgressbar progress1, progress2;
	private IssueListener listener;
	/**
	 * Tasks from the last bind. A null task means that side is hidden and its clicks are ignored.
	 */
	private DownloadTask issue1, issue2;

	private IssueHolder(View root) {
		super(root);
		AppActions.setupView(root);
		Context context = root.getContext();
		panel1 = root.findViewById(R.id.issue_panel_l);
		panel2 = root.findViewById(R.id.issue_panel_r);
		image1 = root.findViewById(R.id.imageview1);
		image2 = root.findViewById(R.id.imageview2);
		date1 = root.findViewById(R.id.issue_date_1);
		date2 = root.findViewById(R.id.issue_date_2);
		button1 = root.findViewById(R.id.button_1);
		button2 = root.findViewById(R.id.button_2);
		downloadPanel1 = root.findViewById(R.id.download_panel_1);
		downloadPanel2 = root.findViewById(R.id.download_panel_2);
		cover1 = root.findViewById(R.id.cover_1);
		cover2 = root.findViewById(R.id.cover_2);
		downloadIcon1 = root.findViewById(R.id.download_1);
		downloadIcon2 = root.findViewById(R.id.download_2);
		downloadIcon3 = root.findViewById(R.id.download_3);
		downloadIcon4 = root.findViewById(R.id.download_4);
		progress1 = root.findViewById(R.id.issue_progressbar_1);
		progress2 = root.findViewById(R.id.issue_progressbar_2);
		size1 = root.findViewById(R.id.issue_size_1);
		size2 = root.findViewById(R.id.issue_size_2);
		float buttonElevation = context.getResources().getDimension(R.dimen.margin_8);
		ViewCompat.setElevation(button1, buttonElevation);
		ViewCompat.setElevation(button2, buttonElevation);
		// two covers side by side, each with a 600:850 aspect ratio
		int w = Tools.getScreenWidth(context);
		// Subtracts three 16-dp margins and then halves the width; w stays an int because compound
		// operators cast back. For example, a 1080 px screen with margin_16 at 48 px gives (1080 -
		// 144) / 2 = 468, so h = 850 * 468 / 600 = 663.
		w -= (3 * context.getResources().getDimension(R.dimen.margin_16));
		w /= 2.0f;
		int h = 850 * w / 600;
		View imagePanel1 = root.findViewById(R.id.image_panel1);
		imagePanel1.getLayoutParams().height = h;
		View imagePanel2 = root.findViewById(R.id.image_panel2);
		imagePanel2.getLayoutParams().height = h;
		int progressSize = (int) root.getResources().getDimension(R.dimen.circle_percent_progress_size);
		progress1.setup(null, progressSize);
		progress2.setup(null, progressSize);
		button1.setOnClickListener(this::onButton1Click);
		// Panel clicks capture the constructor's context, which dispatchActionChecked needs in
		// order to check the archive subscription.
		imagePanel1.setOnClickListener(v -> onPanel1Click(context, v));
		button2.setOnClickListener(this::onButton2Click);
		imagePanel2.setOnClickListener(v -> onPanel2Click(context, v));
	}

	/**
	 * Button action. A finished task goes to remove; any other task goes to buy.
	 */
	private void dispatchAction(DownloadTask task) {
		// Nothing is dispatched without a listener. The task must be non-null, which the click
		// handlers check before calling this.
		if (listener != null) {
			if (task.isFinished()) {
				listener.onRemoveRequested(task);
			}
			else {
				listener.onBuyRequested(task);
			}
		}
	}

	/**
	 * Panel action. With the archive, a finished task goes to open and an unfinished one to
	 * download. Without the archive, it goes to buy.
	 */
	private void dispatchActionChecked(DownloadTask task, Context context) {
		if (listener != null) {
			if (SubscriptionManager.hasArchive(context)) {
				if (task.isFinished()) {
					listener.onOpenRequested(task);
				}
				else {
					listener.onDownloadRequested(task);
				}
			}
			else {
				listener.onBuyRequested(task);
			}
		}
	}


	public static IssueHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
		return new IssueHolder(inflater.inflate(R.layout.cell_issue, parent, false));
	}

	private void onButton1Click(View v) {
		if (issue1 != null) {
			dispatchAction(issue1);
		}
	}

	private void onPanel1Click(Context context, View v) {
		if (issue1 != null) {
			dispatchActionChecked(issue1, context);
		}
	}

	private void onButton2Click(View v) {
		if (issue2 != null) {
			dispatchAction(issue2);
		}
	}

	private void onPanel2Click(Context context, View v) {
		if (issue2 != null) {
			dispatchActionChecked(issue2, context);
		}
	}

	/**
	 * Fits one side's views to its task's state. allowActions, which callers pass as the negation
	 * of hasArchive, decides whether a finished task's cover view and an unfinished task's
	 * purchase button are shown. The running check comes after the finished check and overrides
	 * the button visibility: a running task hides the button and animates the first icon at the
	 * current percent, while any other task shows the second icon at 100 percent.
	 */
	private void bindPart(DownloadTask issue, ImageButton button, View downloadPanel, View imagePanel,
			CirclePercentProgressbar progress, ImageView downloadIcon, ImageView downloadIcon2,
			TextView size, boolean allowActions) {
		// Tags the progress view with the task key, hands the view to the task, and registers this
		// holder for onDownloadChanged.
		progress.setTag(issue.getKey());
		issue.setProgressView(progress);
		issue.setListener(this);
		// Finished: hides the download panel, shows the downloaded size formatted by Tools, and
		// shows a trash button.
		if (issue.isFinished()) {
			downloadPanel.setVisibility(View.GONE);
			size.setVisibility(View.VISIBLE);
			size.setText(Tools.formatSize(issue.getDownloaded()));
			imagePanel.setVisibility(allowActions ? View.VISIBLE : View.GONE);
			button.setImageResource(R.drawable.ic_trash);
			button.setVisibility(View.VISIBLE);
		}
		else {
			// Unfinished: shows the cover and the download panel, hides the size with INVISIBLE so
			// its space is kept, and shows the purchase button only when allowActions is true.
			imagePanel.setVisibility(View.VISIBLE);
			downloadPanel.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
			size.setVisibility(View.INVISIBLE);
			button.setImageResource(R.drawable.ic_purchase);
			button.setVisibility(allowActions ? View.VISIBLE : View.GONE);
		}
		if (issue.isRunning()) {
			button.setVisibility(View.GONE);
			progress.setPercent(issue.getProgress(), false);
			progress.setTag(issue.getKey());
			downloadIcon.setVisibility(View.VISIBLE);
			downloadIcon2.setVisibility(View.GONE);
			// Only a drawable that implements Animatable is started; any other drawable stays
			// static.
			Drawable iconDrawable = downloadIcon.getDrawable();
			if (iconDrawable instanceof Animatable) ((Animatable) iconDrawable).start();
		}
		else {
			progress.clearAnimation();
			progress.setPercent(100, false);
			downloadIcon.setVisibility(View.GONE);
			downloadIcon2.setVisibility(View.VISIBLE);
			// Stops the first icon's animation even though that icon is now hidden.
			Drawable iconDrawable = downloadIcon.getDrawable();
			if (iconDrawable instanceof Animatable) ((Animatable) iconDrawable).stop();
		}
	}

	/**
	 * Matches the changed task by key rather than by reference, so a different task object with
	 * the same key still refreshes the right side; a key that matches neither side refreshes
	 * nothing. The archive state is read again on every change.
	 */
	@Override
	public void onDownloadChanged(DownloadTask issue, boolean finished, int progress, Context context) {
		boolean hasArchive = SubscriptionManager.hasArchive(context);
		if (issue1 != null && issue.getKey().equals(issue1.getKey())) {
			bindPart(issue1, button1, downloadPanel1, cover1, progress1, downloadIcon1, downloadIcon3, size1, !hasArchive);
		}
		else if (issue2 != null && issue.getKey().equals(issue2.getKey())) {
			bindPart(issue2, button2, downloadPanel2, cover2, progress2, downloadIcon2, downloadIcon4, size2, !hasArchive);
		}
		if (!finished && listener != null) {
			listener.onDownloadFinished(issue);
		}
	}

	/**
	 * Either task may be null, in which case its side is set to INVISIBLE and keeps its space. The
	 * date text shows the task's path.
	 */
	public void bind(DownloadTask task1, DownloadTask task2) {
		this.issue1 = task1;
		this.issue2 = task2;
		// The archive state is read once per bind and shared by both sides.
		boolean hasArchive = SubscriptionManager.hasArchive(image1.getContext());
		if (issue1 != null) {
			panel1.setVisibility(View.VISIBLE);
			Image.set(issue1.getUrl()).to(image1);
			date1.setText(issue1.getPath());
			bindPart(issue1, button1, downloadPanel1, cover1, progress1, downloadIcon1, downloadIcon3, size1, !hasArchive);
		}
		else {
			panel1.setVisibility(View.INVISIBLE);
		}
		if (issue2 != null) {
			panel2.setVisibility(View.VISIBLE);
			Image.set(issue2.getUrl()).to(image2);
			date2.setText(issue2.getPath());
			bindPart(issue2, button2, downloadPanel2, cover2, progress2, downloadIcon2, downloadIcon4, size2, !hasArchive);
		}
		else {
			panel2.setVisibility(View.INVISIBLE);
		}
	}

	public IssueHolder setListener(IssueListener listener) {
		this.listener = listener;
		return this;
	}

	public interface IssueListener {
		void onDownloadRequested(DownloadTask issue);

		void onOpenRequested(DownloadTask issue);

		void onRemoveRequested(DownloadTask issue);

		void onDownloadFinished(DownloadTask issue);

		void onBuyRequested(DownloadTask issue);
	}
}
