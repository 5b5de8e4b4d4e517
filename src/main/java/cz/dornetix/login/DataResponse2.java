/*
 * Holds an HTTP status code, message and body text and can be passed through a Parcel. CREATOR
 * rebuilds instances with the private Parcel constructor, and create is a static shortcut for the
 * public constructor.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * مدل HTTP response
 */

class DataResponse2 implements Parcelable {
    private int statusCode;
    private String message;
    private String data;

    public static DataResponse2 create(int statusCode, String message, String data) {
        return new DataResponse2(statusCode, message, data);
    }

    public String toString() {
        return "DataResponse [" + this.statusCode + ": " + this.message + "], data: " + this.data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.statusCode);
        dest.writeString(this.message);
        dest.writeString(this.data);
    }

    public static final Creator<DataResponse2> CREATOR = new Creator<DataResponse2>() {
        public DataResponse2 createFromParcel(Parcel source) {
            return new DataResponse2(source);
        }

        public DataResponse2[] newArray(int size) {
            return new DataResponse2[size];
        }
    };

    public DataResponse2(int statusCode, String message, String data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * Reads the int, message and data in the order writeToParcel wrote them; a Parcel has no field
     * names, so changing one order without the other mixes up values.
     */
    private DataResponse2(Parcel in) {
        this.statusCode = in.readInt();
        this.message = in.readString();
        this.data = in.readString();
    }
}
