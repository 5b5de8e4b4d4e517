/*
 * Holds one parsed video ad: its title, its video and click-through URLs, a tracking URL for each
 * playback event, a duration, a skip offset and a list of impression URLs. VideoAdManager fills
 * the times in milliseconds. Plain getters and setters fill and read it. Parcelable support lets
 * it travel in a Bundle or Intent: writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order.
 */
package cz.dornetix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoAd implements Parcelable {

    private String title;
    private String videoUrl;
    private String clickUrl;

    private String eventStart;

    private String eventFirstQuartile;

    private String eventMidpoint;

    private String eventThirdQuartile;

    private String eventComplete;

    private String eventClose;

    private String eventSkip;

    private String eventClick;

    private long duration;

    /**
     * Default skip offset of 7000 ms, kept when the ad data gives no skip offset or one that
     * parses to 0.
     */
    private long skipOffset = 7000L;

    /**
     * Starts empty, so addImpressionUrl works on a new instance. Duplicates are kept as given.
     */
    private ArrayList<String> impressions = new ArrayList<>();

    /**
     * Required alongside the Parcel constructor. On a new instance the strings stay null, duration
     * is 0 and skipOffset is 7000.
     */
    public VideoAd() {
        // obligatory empty constructor
    }

    /**
     * Appends without any check, so repeated or empty URLs are stored as they come.
     */
    public void addImpressionUrl(String impressionUrl) {
        this.impressions.add(impressionUrl);
    }

    public String getClickEvent() {
        return this.eventClick;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public String getCloseEvent() {
        return this.eventClose;
    }

    public String getCompleteEvent() {
        return this.eventComplete;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getFirstQuartileEvent() {
        return this.eventFirstQuartile;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it change this ad.
     */
    public ArrayList<String> getImpressions() {
        return this.impressions;
    }

    public String getMidpointEvent() {
        return this.eventMidpoint;
    }

    public String getSkipEvent() {
        return this.eventSkip;
    }

    public long getSkipOffset() {
        return this.skipOffset;
    }

    public String getStartEvent() {
        return this.eventStart;
    }

    public String getThirdQuartileEvent() {
        return this.eventThirdQuartile;
    }

    public String getTitle() {
        return this.title;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setClickEvent(String eventClick) {
        this.eventClick = eventClick;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setCloseEvent(String eventClose) {
        this.eventClose = eventClose;
    }

    public void setCompleteEvent(String eventComplete) {
        this.eventComplete = eventComplete;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFirstQuartileEvent(String eventFirstQuartile) {
        this.eventFirstQuartile = eventFirstQuartile;
    }

    public void setMidpointEvent(String eventMidpoint) {
        this.eventMidpoint = eventMidpoint;
    }

    public void setSkipEvent(String eventSkip) {
        this.eventSkip = eventSkip;
    }

    /**
     * Not range-checked, so any long value is stored, including 0 or a negative one.
     */
    public void setSkipOffset(long skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setStartEvent(String eventStart) {
        this.eventStart = eventStart;
    }

    public void setThirdQuartileEvent(String eventThirdQuartile) {
        this.eventThirdQuartile = eventThirdQuartile;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android uses this static CREATOR field to rebuild instances from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
        @Override
        public VideoAd createFromParcel(Parcel in) {
            return new VideoAd(in);
        }

        @Override
        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in VideoAd(Parcel) field for field. A new
        // field has to be added at the same position in both methods, or every later field is read
        // into the wrong member.
        dest.writeString(this.title);
        dest.writeString(this.videoUrl);
        dest.writeString(this.clickUrl);
        dest.writeString(this.eventStart);
        dest.writeString(this.eventFirstQuartile);
        dest.writeString(this.eventMidpoint);
        dest.writeString(this.eventThirdQuartile);
        dest.writeString(this.eventComplete);
        dest.writeString(this.eventClose);
        dest.writeString(this.eventSkip);
        dest.writeString(this.eventClick);
        dest.writeLong(this.duration);
        dest.writeLong(this.skipOffset);
        dest.writeStringList(this.impressions);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. createStringArrayList builds
     * a new list, which replaces the default one created by the field initializer.
     */
    protected VideoAd(Parcel in) {
        this.title = in.readString();
        this.videoUrl = in.readString();
        this.clickUrl = in.readString();
        this.eventStart = in.readString();
        this.eventFirstQuartile = in.readString();
        this.eventMidpoint = in.readString();
        this.eventThirdQuartile = in.readString();
        this.eventComplete = in.readString();
        this.eventClose = in.readString();
        this.eventSkip = in.readString();
        this.eventClick = in.readString();
        this.duration = in.readLong();
        this.skipOffset = in.readLong();
        this.impressions = in.createStringArrayList();
    }

}
