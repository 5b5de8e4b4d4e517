/*
 * Holds a photo gallery: id, name, the photo count and lock level reported by the source, and a
 * list of Attachment items parsed from a JSON items array. parse builds a gallery from JSON and
 * update refreshes one in place. Both rely on parseItems, which rethrows JSON errors unchecked, so
 * their own catch blocks turn them into null or -4.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gallery implements Parcelable
{

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order must match the Parcel constructor; photos go as a typed list read back with
        // Attachment.CREATOR.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.photoCount);
        dest.writeInt(this.lockLevel);
        dest.writeTypedList(this.photos);
    }

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        @Override
        public Gallery createFromParcel(Parcel source)
        {
            return new Gallery(source);
        }

        @Override
        public Gallery[] newArray(int size)
        {
            return new Gallery[size];
        }
    };

    public static Gallery parse(JSONObject json, String name)
    {
        if (json != null)
        {
            try
            {
                // id, photos and items are required, and a missing one returns null; lock defaults
                // to 0 when absent.
                int id = json.getInt("id");
                int photos = json.getInt("photos");
                int lock = json.optInt("lock");

                Gallery gallery = new Gallery(id, name, photos, lock);
                gallery.parseItems(json.getJSONArray("items"));
                return gallery;
            }
            catch (Exception ignored) { }
        }

        return null;
    }

    /**
     * Created once and never replaced, so update and the Parcel constructor fill this same list.
     */
    private final ArrayList<Attachment> photos = new ArrayList<>();
    private final int id;
    private final String name;
    private int photoCount;
    private int lockLevel;

    public Gallery(int id, String name, int photoCount, int lockLevel)
    {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.lockLevel = lockLevel;
    }

    private Gallery(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.photoCount = in.readInt();
        this.lockLevel = in.readInt();
        in.readTypedList(this.photos, Attachment.CREATOR);
    }

    public void addPhoto(String preview, String large, String desc)
    {
        Attachment item = new Attachment(preview, large, desc);
        addPhotoItem(item);
    }

    public void addPhotoItem(Attachment item)
    {
        photos.add(item);
    }

    public int parseItems(JSONArray json)
    {
        int count = 0;

        try
        {
            if (json != null)
            {
                for (int i = 0; i < json.length(); i++)
                {
                    JSONObject item = json.getJSONObject(i);
                    // Missing thumb, img or text fields become empty strings rather than failing.
                    addPhoto(item.optString("thumb"), item.optString("img"), item.optString("text"));
                    count ++;
                }
            }

        } catch (Throwable t) {
            // chyba parsování se předává volajícímu bez deklarace
            throw sneakyThrow(t);
        }

        // Counts items added in this call, not the total held.
        return count;
    }

    public int getId()
    {
        return id;
    }

    public Attachment getPhoto(int index)
    {
        return ((index >= 0) && (index < photos.size())) ? photos.get(index) : null;
    }

    public ArrayList<Attachment> getPhotos()
    {
        return photos;
    }

    public int getItemCount()
    {
        return photos.size();
    }

    public int getLockLevel()
    {
        return lockLevel;
    }

    public int getPhotoCount()
    {
        // Count reported by the source, which can differ from getItemCount, the number of items
        // actually parsed.
        return photoCount;
    }

    public String getName()
    {
        return name;
    }

    public int update(JSONObject json)
    {
        try
        {
            photoCount = json.optInt("photos");
            lockLevel = json.optInt("lock");
            // Photos are cleared before parsing, so a failure partway leaves only the items parsed
            // so far, with the counts already updated.
            photos.clear();
            parseItems(json.getJSONArray("items"));

            return 0;

        } catch (Exception ignored) { }

        return -4;
    }

    public boolean isLocked()
    {
        return lockLevel > 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
