package app.article;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable gallery photo: its thumbnail, its full-size image and its description.
 */
public class Attachment implements Parcelable {

    private final String url;
    private final String thumbnailUrl;
    private final String description;

    /**
     * Parameter order is thumbnail, url, description. It differs from the field order and from the
     * url-first order in Article's file format.
     */
    public Attachment(String thumbnailUrl, String url, String description) {
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnailUrl);
        dest.writeString(url);
        dest.writeString(description);
    }

    /**
     * Order must mirror writeToParcel: thumbnail, url, description.
     */
    protected Attachment(Parcel in) {
        thumbnailUrl = in.readString();
        url = in.readString();
        description = in.readString();
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
