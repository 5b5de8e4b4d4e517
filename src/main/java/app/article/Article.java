/*
 * Loads and stores an article's full detail in a gzip-compressed binary file, and carries its list
 * metadata across Android parcels. readFromFile reads a leading version byte. It then either
 * parses the current layout field by field or, for version 0, reopens the file through
 * readLegacyFile. saveToFile writes that same current layout in the same order; child and related
 * entries go through writeArticle and readArticle, and videos through Article2's own read and
 * write. fromJson builds list entries from server JSON, applyJson pushes later video updates into
 * videos already loaded, and clearCache drops the detail fields so only metadata remains.
 */
package app.article;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.article2.AppActions;
import cz.alvozo.computer.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Article holds list metadata plus detail (body, gallery, videos, children, related) that is
 * read from or saved to a gzip file. The parcel carries only the metadata.
 */
public class Article implements Parcelable {

    /**
     * Null until a file read or setBody. saveToFile writes a null body as length 0, which reads
     * back as an empty string rather than null.
     */
    private String body = null;
    /**
     * Set only by the constructors. findById matches on it, and getIdString formats it, but the
     * file layout never stores it for the main article, so callers pass an already-constructed
     * Article to readFromFile.
     */
    private final int articleId;

    /**
     * The file header keeps it as an unsigned short (0 to 65535), but writeArticle stores child
     * and related entries in one byte, so only the low 8 bits survive there; for example, 300
     * reads back as 44.
     */
    private int level;
    /**
     * Bit 0x01 feeds hasPhotos, 0x02 feeds hasFlagTwo and 0x04 feeds isPinned. Files store it as a
     * 16-bit short, so only the low 16 bits survive a round trip.
     */
    private int flags;
    /**
     * Written by writeArticle as a single byte, so child and related entries hold 0 to 255. The
     * main article's count is not in the current file layout.
     */
    private int photoCount;
    /**
     * An id of 0 or below means no top video, because findVideo never matches such ids.
     */
    private int topVideoId;

    /**
     * Milliseconds; fromJson multiplies the JSON seconds by 1000. A value of 0 makes formatDate
     * return null.
     */
    private long date;
    private long lastDate;

    /**
     * Null after the (id, level) constructor until set; writeUTF throws on a null string, so
     * saveToFile returns false for an article whose title, perex or author was never set.
     */
    private String title;
    private String perex;
    private String categoryName;
    private String author;
    private String imageUrl;
    private String artImage;
    /**
     * Filled only from the JSON "link" key or a parcel; the file layout does not carry it.
     */
    private String link;
    /**
     * Carried in the file layout but not in the parcel, so a parcelled copy has it null.
     */
    private String webUrl;

    /**
     * The four detail fields are null until loaded or set; saveToFile writes a zero count or a
     * zero presence byte for each null one.
     */
    private Gallery gallery;
    private ArrayList<Article2> videos;
    private ArrayList<Article> children;
    private ArrayList<Article> related;

    /**
     * flagged travels through the parcel; neither it nor selected is part of the file layout.
     */
    private boolean flagged = false;
    private boolean selected = false;

    /**
     * Private, but saveToFile and the Parcelable code read it. getTopVideo uses the field
     * directly.
     */
    private int getTopVideoId() {
        return topVideoId;
    }

    /**
     * Fills an existing Article from f and returns false on any exception. Fields assigned before
     * a failure keep their new values, so a false result can leave the article partly updated.
     */
    public static boolean readFromFile(Article a, File f) {
        try (FileInputStream file = new FileInputStream(f)) {
            GZIPInputStream z = new GZIPInputStream(file);
            DataInputStream in = new DataInputStream(z);

            // 0 selects the legacy layout; every other value is parsed as the current layout,
            // which saveToFile marks with 1.
            int version = in.readUnsignedByte();

            // version 0 files use the legacy layout
            if (version == 0) {
                // The streams are closed before reopening, because readLegacyFile opens f again
                // from its start and skips the version byte itself; try-with-resources also closes
                // the first FileInputStream.
                in.close();
                z.close();
                return readLegacyFile(a, f);
            }

            a.setTitle(in.readUTF());
            a.setPerex(in.readUTF());
            a.setImageUrl(in.readUTF());
            a.setArtImage(in.readUTF());
            a.setCategoryName(in.readUTF());
            a.setLevel(in.readUnsignedShort());
            a.setFlags(in.readUnsignedShort());
            a.setDate(in.readLong());
            a.setLastDate(in.readLong());
            a.setAuthor(in.readUTF());
            a.setTopVideoId(in.readInt());
            a.setWebUrl(in.readUTF());

            // Length-prefixed raw bytes rather than writeUTF. readFully throws if fewer bytes
            // remain, which ends in a false result.
            int length = in.readInt();
            byte[] buf = new byte[length];
            in.readFully(buf);

            a.setBody(new String(buf, "utf-8"));

            // Presence byte: any positive value means a gallery block follows.
            if (in.readByte() > 0) {
                int galleryId = in.readInt();
                // Total photo count from the header. It is written separately from the number of
                // stored entries read next, so the two may differ.
                final int galleryCount = in.readUnsignedShort();
                int lockLevel = in.readUnsignedShort();
                Gallery g = new Gallery(galleryId, a.getTitle(), galleryCount, lockLevel);

                // Each entry is stored url, thumbnail, description; addPhoto takes the thumbnail first.
                int photoCount = in.readUnsignedShort();
                for (int i = 0; i < photoCount; ++i) {
                    String url = in.readUTF();
                    String thumbnailUrl = in.readUTF();
                    String description = in.readUTF();
                    g.addPhoto(thumbnailUrl, url, description);
                }
                a.setGallery(g);
            }

            // Read as a signed byte. Entries for which Article2.read returns null are dropped, so
            // the list can be shorter than the count, and a count of 0 leaves videos unset rather
            // than empty.
            final byte videoCount = in.readByte();
            if (videoCount > 0) {
                ArrayList<Article2> list = new ArrayList<Article2>();
                for (int i = 0; i < videoCount; ++i) {
                    Article2 e = Article2.read(in);
                    if (e != null) {
                        list.add(e);
                    }
                }
                a.setVideos(list);
            }

            // Unsigned, 0 to 255, matching the single byte saveToFile writes.
            final int childCount = in.readUnsignedByte();
            if (childCount > 0) {
                ArrayList<Article> others = new ArrayList<>();
                for (int i = 0; i < childCount; ++i) {
                    // readArticle rethrows I/O errors unchecked; the outer catch turns them into a
                    // false result.
                    Article ach = readArticle(in);
                    others.add(ach);
                }
                a.setChildren(others);
            }

            final int relatedCount = in.readUnsignedByte();
            if (relatedCount > 0) {
                ArrayList<Article> list = new ArrayList<Article>();
                for (int i = 0; i < relatedCount; ++i) {
                    Article ach = readArticle(in);
                    list.add(ach);
                }
                a.setRelated(list);
            }

            in.close();
            z.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Deprecated
    private static boolean readLegacyFile(Article a, File f) {
        // This reopened stream starts at the version byte again, so the next read discards it.
        try (FileInputStream file = new FileInputStream(f)) {
            GZIPInputStream z = new GZIPInputStream(file);
            DataInputStream in = new DataInputStream(z);

            in.readUnsignedByte();

            // The legacy order differs from the current one: flags come first, and the UTF after
            // the title is read only to stay aligned.
            a.setFlags(in.readUnsignedShort());
            a.setTitle(in.readUTF());
            in.readUTF();
            a.setPerex(in.readUTF());
            a.setAuthor(in.readUTF());
            a.setCategoryName(in.readUTF());
            a.setDate(in.readLong());

            String webUrl = in.readUTF();
            // topVideoId is a string here. Integer.decode also accepts "0x", "#" and leading-zero
            // octal forms. An empty or malformed value leaves topVideoId unchanged.
            String topVideoId = in.readUTF();

            a.setWebUrl(webUrl);

            if (!TextUtils.isEmpty(topVideoId)) {
                try {
                    int id = Integer.decode(topVideoId);
                    a.setTopVideoId(id);
                } catch (Exception e) {
                }
            }

            // The body is stored here as raw length-prefixed bytes, like the current layout, but
            // it sits after webUrl and the top video id.
            int length = in.readInt();
            byte[] buf = new byte[length];
            in.readFully(buf);

            a.setBody(new String(buf, "utf-8"));
            a.setImageUrl(in.readUTF());
            a.setArtImage(in.readUTF());

            if (in.readByte() > 0) {
                // The gallery id is a decimal or Integer.decode-style string, its total count is
                // taken from whatever photoCount the article already holds, and its lock level is
                // fixed at 0. photoCount is then replaced with the gallery's getItemCount.
                String id = in.readUTF();
                Gallery g = new Gallery(Integer.decode(id), a.getTitle(), a.getPhotoCount(), 0);

                int photoCount = in.readUnsignedShort();
                for (int i = 0; i < photoCount; ++i) {
                    String url = in.readUTF();
                    String thumbnailUrl = in.readUTF();
                    String description = in.readUTF();
                    g.addPhoto(thumbnailUrl, url, description);
                }
                a.setGallery(g);
                a.setPhotoCount(g.getItemCount());
            }

            final byte videoCount = in.readByte();
            if (videoCount > 0) {
                ArrayList<Article2> list = new ArrayList<Article2>();
                for (int i = 0; i < videoCount; ++i) {
                    Article2 e = Article2.readLegacy(in);
                    if (e != null) {
                        list.add(e);
                    }
                }
                // Stored without going through setVideos. The effect is the same field.
                a.setVideoList(list);
            }

            // Legacy related entries are inline and simpler than readArticle's: the id is a
            // string, level is fixed at 1, one UTF is skipped, and no photoCount or lastDate is
            // stored. The legacy layout has no children block.
            final int relatedCount = in.readUnsignedByte();
            if (relatedCount > 0) {
                ArrayList<Article> list = new ArrayList<Article>();
                for (int i = 0; i < relatedCount; ++i) {
                    String id = in.readUTF();
                    Article ach = new Article(Integer.decode(id), 1);
                    ach.setFlags(in.readUnsignedShort());
                    ach.setImageUrl(in.readUTF());
                    ach.setTitle(in.readUTF());
                    in.readUTF();
                    ach.setPerex(in.readUTF());
                    ach.setAuthor(in.readUTF());
                    ach.setCategoryName(in.readUTF());
                    ach.setDate(in.readLong());
                    list.add(ach);
                }
                a.setRelated(list);
            }

            in.close();
            z.close();

            // Legacy bodies go through the sync manager's convertArticleTags and convertVideoTags
            // after the streams close. A legacy file saved again with saveToFile stores the
            // prepared body.
            String sbody = a.getBody();
            String mark = App.getSyncManager().convertArticleTags(sbody);
            String decBody = App.getSyncManager().convertVideoTags(mark);
            a.setBody(decBody);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order must match writeArticle exactly. The level is read as one byte and photoCount as
     * one byte.
     */
    private static Article readArticle(DataInputStream in) {
        try {
            int articleId = in.readInt();
            int articleLevel = in.readUnsignedByte();
            Article a = new Article(articleId, articleLevel);
            int articleFlags = in.readUnsignedShort();
            a.setFlags(articleFlags);
            a.setPhotoCount(in.readUnsignedByte());
            a.setDate(in.readLong());
            a.setLastDate(in.readLong());
            a.setImageUrl(in.readUTF());
            a.setTitle(in.readUTF());
            a.setPerex(in.readUTF());
            a.setCategoryName(in.readUTF());
            a.setAuthor(in.readUTF());
            return a;
        } catch (Throwable th) {
            // sneakyThrow lets the checked IOException escape a method that declares none; the
            // callers' broad catch blocks end it.
            throw sneakyThrow(th);
        }
    }


    /**
     * Builds a level-1 list entry. id and title are required, because getInt and getString throw
     * and the method then returns null; every other key falls back to the optX defaults of 0 or
     * "". For example, date 1700000000 becomes 1700000000000 ms, a missing date becomes the
     * current time, and a missing lastdate copies date.
     */
    public static Article fromJson(JSONObject jChild) {
        try {
            int aid = jChild.getInt("id");
            String articleTitle = jChild.getString("title");
            String perex = jChild.optString("perex");
            long date = jChild.optLong("date") * 1000L;
            long lastDate = jChild.optLong("lastdate") * 1000L;
            String catName = jChild.optString("catname");
            int photoCount = jChild.optInt("photos");
            int flags = jChild.optInt("flag");
            String artImage = jChild.optString("artimage");
            String author = jChild.optString("author");
            String url = jChild.optString("link");
            String img = jChild.optString("img");
            // On compact devices, img_s replaces img when present; otherwise img stays as read,
            // possibly "".
            if (App.isCompactDevice()) {
                if (jChild.has("img_s")) {
                    img = jChild.getString("img_s");
                }
            }
            if (date == 0) {
                date = System.currentTimeMillis();
            }
            if (lastDate == 0) {
                lastDate = date;
            }
            Article child = new Article(aid, articleTitle, perex, img, catName, author, 1, photoCount, flags, date, lastDate, url);
            // An empty artImage leaves the field null, because the private constructor does not
            // set it.
            if (!TextUtils.isEmpty(artImage)) {
                child.setArtImage(artImage);
            }
            return child;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An id of 0 or a null list returns null. With duplicate ids, the first match in list order
     * wins.
     */
    private Article findById(int id, ArrayList<Article> list) {
        if (id != 0 && list != null) {
            for (Article a : list) {
                if (a.getArticleId() == id) {
                    return a;
                }
            }
        }
        return null;
    }

    private void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    private void setVideoList(ArrayList<Article2> list) {
        this.videos = list;
    }

    /**
     * Keys are video ids as strings. Each key is handled on its own: a bad key or value skips
     * only that key, and unknown ids are ignored.
     */
    public static void applyJson(Article article, JSONObject jResults) {
        Iterator<String> iter = jResults.keys();
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                Article2 video = article.findVideoByKey(key);
                if (video != null) {
                    JSONObject jVideo = jResults.getJSONObject(key);
                    // Updates the video object in place, so every holder of this article's video
                    // list sees the change.
                    Article2.updateFromJson(video, jVideo);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The counterpart of readArticle. Level and photoCount are written with writeByte, keeping
     * only their low 8 bits, and flags with writeShort. A null string field makes writeUTF throw,
     * which is rethrown unchecked.
     */
    private static void writeArticle(Article a, DataOutputStream out) {
        try {
            out.writeInt(a.getArticleId());
            out.writeByte(a.getLevel());
            out.writeShort(a.getFlags());
            out.writeByte(a.getPhotoCount());
            out.writeLong(a.getDate());
            out.writeLong(a.getLastDate());
            out.writeUTF(a.getImageUrl());
            out.writeUTF(a.getTitle());
            out.writeUTF(a.getPerex());
            out.writeUTF(a.getCategoryName());
            out.writeUTF(a.getAuthor());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }


    /**
     * Writes the version-1 layout in exactly the order readFromFile reads it. Opening the
     * FileOutputStream truncates f first, so a false result, from an exception or from a video
     * that fails to write, can leave a partial file behind.
     */
    public static boolean saveToFile(Article a, File f) {
        try (FileOutputStream file = new FileOutputStream(f)) {
            GZIPOutputStream z = new GZIPOutputStream(file);
            DataOutputStream out = new DataOutputStream(z);

            out.writeByte(1); // version

            out.writeUTF(a.getTitle());
            out.writeUTF(a.getPerex());
            out.writeUTF(a.getImageUrl());
            out.writeUTF(a.getArtImage());

            out.writeUTF(a.getCategoryName());
            out.writeShort(a.getLevel());
            out.writeShort(a.getFlags());
            out.writeLong(a.getDate());
            out.writeLong(a.getLastDate());
            out.writeUTF(a.getAuthor());
            out.writeInt(a.getTopVideoId());

            out.writeUTF(a.getWebUrl());

            String body = a.getBody();
            // A null body is written as length 0, which readFromFile turns into an empty string.
            if (body != null) {
                byte[] buf = body.getBytes();
                out.writeInt(buf.length);
                out.write(buf);
            } else {
                out.writeInt(0);
            }

            Gallery gal = a.getGallery();
            if (gal != null) {
                // gallery
                out.writeByte(1);
                out.writeInt(gal.getId());
                // The gallery's total count and lock level come first. The number of stored photo
                // entries is written separately below and can be smaller or larger than this
                // total.
                out.writeShort(gal.getPhotoCount());
                out.writeShort(gal.getLockLevel());

                ArrayList<Attachment> photos = gal.getPhotos();

                int count = photos.size();
                out.writeShort(count);

                for (int i = 0; i < count; ++i) {
                    Attachment at = photos.get(i);
                    out.writeUTF(at.getUrl());
                    out.writeUTF(at.getThumbnailUrl());
                    out.writeUTF(at.getDescription());
                }
            } else {
                out.writeByte(0);
            }

            ArrayList<Article2> videoList = a.getVideos();
            if (videoList != null) {
                int count = videoList.size();
                // writeByte keeps the low 8 bits, and readFromFile reads the count back as a
                // signed byte, so only counts from 0 to 127 round-trip as written.
                out.writeByte(count);

                for (int i = 0; i < count; ++i) {
                    // A single video that fails to write aborts the whole save.
                    if (!Article2.write(videoList.get(i), out)) {
                        return false;
                    }
                }
            } else {
                out.writeByte(0);
            }

            ArrayList<Article> children = a.getChildren();
            if (children != null) {
                int count = children.size();
                // Read back as an unsigned byte, so counts from 0 to 255 round-trip; the same
                // holds for related entries below.
                out.writeByte(count);

                for (int i = 0; i < count; ++i) {
                    writeArticle(children.get(i), out);
                }
            } else {
                out.writeByte(0);
            }

            ArrayList<Article> related = a.getRelated();
            if (related != null) {
                int count = related.size();
                out.writeByte(count);

                for (int i = 0; i < count; ++i) {
                    writeArticle(related.get(i), out);
                }
            } else {
                out.writeByte(0);
            }

            // Closing out finishes the gzip trailer before true is returned; the FileOutputStream
            // itself is closed by try-with-resources.
            out.close();
            z.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Article2 getTopVideo() {
        // topVideoId 0 or below means no top video.
        return findVideo(topVideoId);
    }

    /**
     * Ids of 0 or below never match; videos is null until loaded.
     */
    public Article2 findVideo(int id) {
        if (id > 0 && videos != null) {
            for (Article2 e : videos) {
                if (e.getId() == id) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Integer.decode accepts "0x1F" and "#1F" (both 31) and "017" (octal 15). A null, empty or
     * non-numeric key returns null through the catch.
     */
    public Article2 findVideoByKey(String id) {
        try {
            int videoId = Integer.decode(id);
            return findVideo(videoId);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Article2> getVideos() {
        return videos;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /**
     * The 0x01 flag lets list entries report photos before any gallery is loaded; a loaded gallery
     * with a positive photo count also counts.
     */
    public boolean hasPhotos() {
        boolean photos =
                (flags & 0x01) != 0
                        || (gallery != null && gallery.getPhotoCount() > 0);
        return photos;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean hasFlagTwo() {
        return (flags & 0x02) != 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinned() {
        return (flags & 0x04) != 0;
    }

    /**
     * Keeps the id and list metadata but drops all detail, so getTopVideo, findVideo and
     * findRelated return null and saveToFile writes empty blocks until detail is loaded again.
     */
    public void clearCache() {
        body = null;
        gallery = null;
        videos = null;
        children = null;
        related = null;
    }

    public void setArtImage(String artImage) {
        this.artImage = artImage;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getArtImage() {
        return artImage;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getAuthor() {
        return author;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public String getBody() {
        return body;
    }

    public void setRelated(ArrayList<Article> related) {
        this.related = related;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns null when date is 0; otherwise AppActions formats date together with lastDate.
     */
    public String formatDate(Context mContext) {
        if (date != 0) {
            return AppActions.formatTimestamp(date, lastDate, mContext);
        }
        return null;
    }

    public String getPerex() {
        return perex;
    }

    public void setPerex(String perex) {
        this.perex = perex;
    }

    public int getFlags() {
        return flags;
    }

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    public int getArticleId() {
        return articleId;
    }

    /**
     * Plain decimal form, for example 42 gives "42".
     */
    public String getIdString() {
        return Integer.toString(articleId);
    }

    public void setFlagged(boolean flag) {
        flagged = flag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setChildren(ArrayList<Article> children) {
        this.children = children;
    }

    public long getLastDate() {
        return lastDate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses parseInt, so unlike video keys, hex forms are rejected. Returns null until related
     * is loaded.
     */
    public Article findRelated(String related) {
        try {
            int id = Integer.parseInt(related);
            return findById(id, this.related);
        } catch (Exception e) {
            return null;
        }
    }

    public void setTopVideoId(int topVideoId) {
        this.topVideoId = topVideoId;
    }

    public ArrayList<Article> getRelated() {
        return related;
    }

    public void setVideos(ArrayList<Article2> videos) {
        this.videos = videos;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * Read order must mirror writeToParcel. author appears twice in the parcel, and both reads
     * must stay for the positions to line up. Body, gallery, lists, webUrl, artImage defaults,
     * topVideoId and selected are not carried.
     */
    protected Article(Parcel in) {
        articleId = in.readInt();
        title = in.readString();
        perex = in.readString();
        imageUrl = in.readString();
        artImage = in.readString();
        categoryName = in.readString();
        author = in.readString();
        level = in.readInt();
        flags = in.readInt();
        photoCount = in.readInt();
        date = in.readLong();
        lastDate = in.readLong();
        link = in.readString();
        author = in.readString();
        flagged = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the metadata is written; flagged goes last as one byte, 1 or 0.
        dest.writeInt(articleId);
        dest.writeString(title);
        dest.writeString(perex);
        dest.writeString(imageUrl);
        dest.writeString(artImage);
        dest.writeString(categoryName);
        dest.writeString(author);
        dest.writeInt(level);
        dest.writeInt(this.flags);
        dest.writeInt(photoCount);
        dest.writeLong(date);
        dest.writeLong(lastDate);
        dest.writeString(link);
        dest.writeString(author);
        dest.writeByte((byte) (flagged ? 1 : 0));
    }

    /**
     * Also used by Category to rebuild its article lists through createTypedArrayList.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public Gallery getGallery() {
        return gallery;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public ArrayList<Article> getChildren() {
        return children;
    }

    public long getDate() {
        return date;
    }

    /**
     * artImage and webUrl stay null here.
     */
    private Article(int articleId, String articleTitle, String perex, String img, String catName, String author, int articleLevel, int photoCount, int articleFlags, long date, long lastDate, String url) {
        this.articleId = articleId;
        this.title = articleTitle;
        this.perex = perex;
        this.imageUrl = img;
        this.categoryName = catName;
        this.author = author;
        this.level = articleLevel;
        this.photoCount = photoCount;
        this.flags = articleFlags;
        this.date = date;
        this.lastDate = lastDate;
        this.link = url;
    }

    /**
     * categoryName, imageUrl, artImage and webUrl start empty; title, perex and author stay null
     * until set.
     */
    public Article(int articleId, int level) {
        this.articleId = articleId;
        this.level = level;
        this.categoryName = "";
        this.imageUrl = "";
        this.artImage = "";
        this.webUrl = "";
    }

    /**
     * The cast to the type parameter T is erased at runtime, so any Throwable, including a checked
     * one, is rethrown unchanged. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(th)"; the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
