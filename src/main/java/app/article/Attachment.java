package app.article;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable photo or file reference held by a gallery.
 */
public class Attachment implements Parcelable {

    private final String url;
    private final String name;
    private final String mimeType;

    /**
     * Parameter order is name, url, mime type. It differs from the field order and from the
     * url-first order in Article's file format.
     */
    public Attachment(String name, String url, String mimeType) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(mimeType);
    }

    /**
     * Order must mirror writeToParcel: name, url, mime type.
     */
    protected Attachment(Parcel in) {
        name = in.readString();
        url = in.readString();
        mimeType = in.readString();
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
