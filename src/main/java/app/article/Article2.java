/*
 * Holds one article with its id, image, title, text, a flag word and a list of video files, and
 * converts it between JSON, a binary stream and an Android Parcel. Bit 1 of the flags marks paid
 * content, and parse uses it to keep articles that have no video. parseVideos is shared by parse
 * and updateFromJson, which replaces the videos and flags of an existing instance. The stream and
 * Parcel formats each need reads in exactly the order of the matching writes.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.videoplayer.VideoFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Article2 implements Parcelable
{
    //
    //  STATIC
    //
    public static final int[] qualityLevels = new int[]{ 0, 360, 480, 720, 1080 };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match the Parcel constructor: id, title, image, text, flags, then
        // a count followed by quality and URL pairs.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.text);
        dest.writeInt(this.flags);
        dest.writeInt(this.videos.size());
        for (VideoFile item : this.videos)
        {
            dest.writeInt(item.getQuality());
            dest.writeString(item.getUrl());
        }
    }

    protected Article2(Parcel in)
    {
        // Reads in the order writeToParcel wrote, and the count rebuilds a fresh list, so an empty
        // video list comes back empty rather than null.
        this.id = in.readInt();
        this.title = in.readString();
        this.image = in.readString();
        this.text = in.readString();
        this.flags = in.readInt();
        int size = in.readInt();
        videos = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            int quality = in.readInt();
            String url = in.readString();
            videos.add(new VideoFile(quality, url));
        }
    }

    public static final Parcelable.Creator<Article2> CREATOR = new Parcelable.Creator<Article2>() {
        @Override
        public Article2 createFromParcel(Parcel source)
        {
            return new Article2(source);
        }

        @Override
        public Article2[] newArray(int size)
        {
            return new Article2[size];
        }
    };

    @Deprecated
    public Article2(String previewUrl, String videoUrl)
    {
        // Flags stay 0, so isPaid is false, and the single video gets quality 1, the same quality
        // parse gives a plain url field.
        this.id = 0;
        this.title = "";
        this.text = "";
        this.image = previewUrl;
        this.videos = new ArrayList<>();
        videos.add(new VideoFile(1, videoUrl));
    }

    //
    //  PŘEDMĚT TŘÍDY
    //
    private final int id;
    private final String title;
    private final String text;
    private final String image;
    private int flags;
    private ArrayList<VideoFile> videos;

    /**
     * Přečístá příslušnou strukturu dat z daného zdroje.
     *
     * @param json JSON zdroj s daty článku.
     *
     * @return Instance článku nebo null, pokud narazil na závažnější chybu.
     */
    public static Article2 parse(JSONObject json)
    {
        try
        {
            // id and img use getters that throw when missing, which drops to the catch and returns
            // null; title, text and flag fall back to empty strings and 0.
            int id = json.getInt("id");
            String image = json.getString("img");
            String title = json.optString("title");
            String text = json.optString("text");
            int flags = json.optInt("flag");
            ArrayList<VideoFile> videos = null;

            // A lone url field becomes one video with quality 1.
            String url = json.optString("url");
            if (!TextUtils.isEmpty(url))
            {
                videos = new ArrayList<>();
                videos.add(new VideoFile(1, url));
            }

            // A urls object replaces the url result whenever it exists, even when it parses to an
            // empty list; for example urls {} alongside a url leaves videos empty.
            ArrayList<VideoFile> videosJson = Article2.parseVideos(json);
            if (videosJson != null)
                videos = videosJson;

            // With no videos the article is kept only if bit 1 of the flags is set: flag 3 keeps
            // it with an empty list, while flag 2 returns null.
            if ((videos != null) && (videos.size() > 0))
                return new Article2(id, image, title, text, flags, videos);
            else if ((flags & 1) != 0)
                return new Article2(id, image, title, text, flags, new ArrayList<>());
        }
        catch (Exception ignored) { }

        return null;
    }

    /**
     * Parsuje videa z objektu "urls" (klíč = kvalita, hodnota = URL).
     *
     * @param json JSON zdroj s daty článku.
     *
     * @return Pole naparsovaných videí nebo null, pokud objekt chybí.
     */
    public static ArrayList<VideoFile> parseVideos(JSONObject json)
    {
        // Stays null when urls is absent, so parse can tell a missing object from an empty one.
        ArrayList<VideoFile> videos = null;

        JSONObject urls = json.optJSONObject("urls");
        if (urls != null)
        {
            videos = new ArrayList<>();
            Iterator<String> keys = urls.keys();
            while (keys.hasNext())
            {
                try
                {
                    // Each entry has its own try, so one bad key or value skips only that entry.
                    String key = keys.next();
                    String value = urls.getString(key);
                    // A trailing p is stripped before decoding, so key 720p gives quality 720 and
                    // 1080 gives 1080; a key like HD fails decode and is skipped.
                    if (key.endsWith("p"))
                        key = key.substring(0, key.length() - 1);
                    int quality = Integer.decode(key);
                    videos.add(new VideoFile(quality, value));
                }
                catch (Exception ignored) { }
            }
        }

        return videos;
    }

    /**
     * Přečístá příslušnou strukturu dat z daného zdroje.
     *
     * @param in Vstupní stream dat (nastavený tak, aby posloupnost dat začínala parserem).
     *
     * @return Instance článku nebo null, pokud narazil na závažnější chybu.
     */
    public static Article2 read(DataInputStream in)
    {
        try
        {
            // Field order mirrors write: int id, three UTF strings, an unsigned flag byte, an
            // unsigned count byte, then per video an unsigned short quality and a UTF URL. Any
            // read failure, including end of stream, returns null and leaves the stream partly
            // consumed.
            int id = in.readInt();
            String image = in.readUTF();
            String title = in.readUTF();
            String text = in.readUTF();
            int flags = in.readUnsignedByte();

            ArrayList<VideoFile> videos = new ArrayList<>();
            int num = in.readUnsignedByte();

            for (int i = 0; i < num; i++)
            {
                int quality = in.readUnsignedShort();
                String url = in.readUTF();
                videos.add(new VideoFile(quality, url));
            }

            return new Article2(id, image, title, text, flags, videos);
        }
        catch (Exception ignored) { }

        return null;
    }

    /**
     * Přečístá příslušnou strukturu dat z daného zdroje (ID uložené jako text).
     *
     * @param in Vstupní stream dat (nastavený tak, aby posloupnost dat začínala parserem).
     *
     * @return Instance článku nebo null, pokud narazil na závažnější chybu.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static Article2 readLegacy(DataInputStream in)
    {
        try
        {
            // Differs from read only here: the id is a UTF string converted with Integer.decode,
            // so a non-numeric id makes the whole record return null.
            int id = Integer.decode(in.readUTF());
            String image = in.readUTF();
            String title = in.readUTF();
            String text = in.readUTF();
            int flags = in.readUnsignedByte();

            ArrayList<VideoFile> videos = new ArrayList<>();
            int num = in.readUnsignedByte();

            for (int i = 0; i < num; i++)
            {
                int quality = in.readUnsignedShort();
                String url = in.readUTF();
                videos.add(new VideoFile(quality, url));
            }

            return new Article2(id, image, title, text, flags, videos);
        }
        catch (Exception ignored) { }

        return null;
    }

    public Article2(int id, String image, String title, String text, int flags,
        ArrayList<VideoFile> videos)
    {
        this.id = id;
        this.image = image;
        this.title = title;
        this.text = text;
        this.flags = flags;
        // The list is stored as given, not copied, so later changes by the caller show in this
        // article.
        this.videos = videos;
    }

    private void setVideos(ArrayList<VideoFile> videos)
    {
        this.videos = videos;
    }

    private void setFlags(int flags)
    {
        this.flags = flags;
    }

    /**
     * Aktualizuje videa článku a příznak placeného obsahu z JSON dat.
     */
    public static void updateFromJson(Article2 article, JSONObject json)
    {
        // Missing urls gives an empty list so hasVideos keeps working; flags are rebuilt from paid
        // alone, so any other bits set earlier are cleared.
        ArrayList<VideoFile> videos = parseVideos(json);
        article.setVideos(videos != null ? videos : new ArrayList<>());
        article.setFlags(json.optBoolean("paid") ? 1 : 0);
    }

    public static boolean write(Article2 article, DataOutputStream out)
    {
        try
        {
            // writeUTF throws on a null string, which is caught and reported as false, and the
            // stream may then hold a partial record.
            out.writeInt(article.getId());
            out.writeUTF(article.getImage());
            out.writeUTF(article.getTitle());
            out.writeUTF(article.getText());
            // Flags and the video count go out as single bytes and each quality as two bytes, the
            // widths read expects.
            out.writeByte(article.getFlags());

            ArrayList<VideoFile> videos = article.getVideos();
            int num = videos.size();
            out.writeByte(num);

            for (VideoFile file : videos)
            {
                out.writeShort(file.getQuality());
                out.writeUTF(file.getUrl());
            }

            return true;
        }
        catch (Exception ignored) { }

        return false;
    }

    private int getFlags()
    {
        return flags;
    }

    public ArrayList<VideoFile> getVideos()
    {
        return videos;
    }

    public int getId()
    {
        return id;
    }

    public String getIdString()
    {
        return Integer.toString(id);
    }

    public String getImage()
    {
        return image;
    }

    public String getText()
    {
        return text;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean hasVideos()
    {
        // Assumes videos is non-null; the JSON, stream, Parcel and deprecated paths all build a
        // list, but the public constructor stores whatever it is given.
        return (videos.size() > 0);
    }

    public boolean isPaid()
    {
        // Paid means bit 1 of flags: flags 1 or 3 are paid, 2 is not.
        return ((flags & 1) != 0);
    }
}
