/*
 * Fetches playable video data for an Article2 in the background, then either opens the video
 * player or shows an error and logs it. doInBackground requests the details by the video's id,
 * updates the same Article2 object from the JSON object stored under its id string and returns a
 * status code. onPostExecute does not read that code and decides only by whether the video now has
 * videos. The activity is held weakly, and each step skips its work unless the activity is still
 * running.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.article.Article2;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;
import cz.alvozo.computer.VideoPlayerActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VideoUrlTask extends AsyncTask<Void, Void, Integer> {

    private final Article2 video;
    /**
     * Held weakly so the task does not keep the activity alive; get() may return null by the time
     * either step runs.
     */
    private final WeakReference<Activity> activityRef;
    private final String articleId;

    public VideoUrlTask(Article2 video, String articleId, Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.video = video;
        this.articleId = articleId;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        // A stopped or collected activity returns -1 without any request.
        if (Tools.isActivityRunning(activityRef.get())) {
            try {
                DataResponse response = DataUtil.download("https://api.example/embed/0/getVideoUrl?format=json&ids=" + video.getId())
                        .asJSONObject();
                // Results: 0 after an update, -2 when the body has no JSON object, the response's
                // own code when it is not successful, and -1 on any exception.
                if (response.isSuccessful()) {
                    JSONObject root = response.getJSONObject();
                    if (root != null) {

                        // If the root has no object under this id, getJSONObject throws
                        // JSONException and the task returns -1 without updating the video.
                        JSONObject videoObject = root.getJSONObject(video.getIdString());

                        Article2.updateFromJson(video, videoObject);
                    } else
                        return -2;
                } else
                    return response.getResultCode();
            } catch (Exception e) {
                return -1;
            }
        } else
            return -1;

        return 0;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        super.onPostExecute(resultCode);

        Activity activity = activityRef.get();
        if (Tools.isActivityRunning(activity)) {
            // The choice rests on the video's state after doInBackground, so a failed request
            // still opens the player if the video already had videos.
            if (video.hasVideos())
                VideoPlayerActivity.startWithTag(video, articleId, activity);
            else {
                String error = activity.getString(R.string.video_cant_be_played);

                app.article2.AppActions.showMessage(error, activity);

                Bundle params = new Bundle();
                params.putString("video_id", video.getIdString());
                params.putBoolean("premium", video.isPaid());
                params.putString("error_message", error);
                params.putInt("error_type", 1);
                // The article id is logged only when it is neither null nor empty.
                if (!TextUtils.isEmpty(articleId))
                    params.putString("article_id", articleId);

                app.article2.Analytics.logEvent("player_error", params);
            }
        }

    }

}
