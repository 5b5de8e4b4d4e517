/*
 * Groups articles under one category id, keeping separate lists for ordinary and featured articles
 * plus a count, a name and a hidden flag, and passes them all through an Android parcel. Both
 * lists start empty rather than null. The parcel carries each Article only as the metadata that
 * Article.writeToParcel writes.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Category implements Parcelable {

    private final int categoryId;
    /**
     * Set only through setCount and the parcel; nothing here ties it to articles.size().
     */
    private int count;
    private ArrayList<Article> articles = new ArrayList<Article>();
    private ArrayList<Article> featured = new ArrayList<Article>();
    private String name;
    private boolean hidden;

    public Category(int categoryId, String name, boolean hidden) {
        this.name = name;
        this.categoryId = categoryId;
        this.hidden = hidden;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<Article> getFeatured() {
        return featured;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    public void setFeatured(ArrayList<Article> featured) {
        this.featured = featured;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Read order must mirror writeToParcel. A null list written by writeTypedList comes back as
     * null, not as an empty list.
     */
    protected Category(Parcel in) {
        categoryId = in.readInt();
        name = in.readString();
        hidden = in.readByte() != 0;
        articles = in.createTypedArrayList(Article.CREATOR);
        featured = in.createTypedArrayList(Article.CREATOR);
        count = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(name);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeTypedList(articles);
        dest.writeTypedList(featured);
        dest.writeInt(count);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
