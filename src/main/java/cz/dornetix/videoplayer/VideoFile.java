/*
 * Holds one video encoding's height and URL, both immutable, and moves them between components as
 * a Parcelable: writeToParcel writes the two fields, and CREATOR rebuilds them through the Parcel
 * constructor.
 */
package cz.dornetix.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One encoding of a video: its frame height in pixels (360, 720, ...) and its URL. A list of them
 * goes to VideoPlayerActivity in the PARAM_VIDEO_FILES extra.
 */
public class VideoFile implements Parcelable {

  private final int quality;
  private final String url;

  public VideoFile(int quality, String url) {
    this.quality = quality;
    this.url = url;
  }

  protected VideoFile(Parcel in) {
    // Same order as writeToParcel.
    quality = in.readInt();
    url = in.readString();
  }

  public int getQuality() {
    return quality;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no content flags.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(quality);
    dest.writeString(url);
  }

  /**
   * Android finds this field by its name CREATOR to rebuild objects and arrays from a Parcel.
   */
  public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
    @Override
    public VideoFile createFromParcel(Parcel in) {
      return new VideoFile(in);
    }

    @Override
    public VideoFile[] newArray(int size) {
      return new VideoFile[size];
    }
  };
}
