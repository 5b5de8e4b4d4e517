/*
 * Holds a titled row that lists videos side by side in a horizontal RecyclerView, with each video
 * cell's click passed through the row's adapter to the listener set on this holder.
 */
package app.home.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article2;
import app.article2.AppActions;
import app.ui.ImageSetter;

import cz.alvozo.computer.R;

import java.util.ArrayList;

public class VideoGroupHolder extends RecyclerView.ViewHolder {

	private final TextView titleView;
	private final TextView subtitleView;
	private final VideoRowAdapter adapter;

	public static VideoGroupHolder create(LayoutInflater inflater, ViewGroup parent) {
		View rootView = inflater.inflate(R.layout.cell_video_group, parent, false);
		return new VideoGroupHolder(rootView);
	}

	private VideoGroupHolder(View root) {
		super(root);
		AppActions.setupView(root);

		titleView = root.findViewById(R.id.title);
		subtitleView = root.findViewById(R.id.subtitle);

		RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Turning off nested scrolling keeps the inner horizontal list from passing its scroll on
        // to an enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new VideoRowAdapter();
        recyclerView.setAdapter(adapter);
	}

	private ImageSetter listener;
	private ArrayList<Article2> videos;

	public VideoGroupHolder setListener(ImageSetter listener) {
		this.listener = listener;
		return this;
	}


	private class VideoRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageSetter {

		@Override
		public int getItemCount() {
			// A null list and an empty list both give zero rows.
			return videos != null && videos.size() > 0 ? videos.size() : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Every cell reports clicks to this adapter rather than to the outer listener, so a
			// listener set later through setListener still receives them.
			return VideoHolder.create(inflater, parent).setListener(this);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only creates VideoHolder instances.
			Article2 article = videos.get(position);
			((VideoHolder) holder).bind(article);
		}

		@Override
		public void onVideoClick(Article2 data, ImageView image) {
			// Clicks made while no listener is set are dropped.
			if (listener != null) {
				listener.onVideoClick(data, image);
			}
		}
	}

}
