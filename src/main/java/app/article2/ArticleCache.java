/*
 * Keeps an in-memory list of Link entries mirrored in one file. The constructor reads the file
 * once, and every change rewrites the whole file from the list. The public methods synchronize on
 * the instance, so store and remove calls from several threads do not interleave their list edits
 * or writes. The private helpers run only under that lock or from the constructor. The file holds
 * the count followed by each entry's six fields in a fixed order.
 */
package app.article2;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.article.Article;
import app.article.Link;

/**
 * Index of the article files ArticleManager keeps, one Link per article id. The target is the
 * article id, the label the file path, a start time of 1 marks a saved article (any other value is
 * the time it was cached), the end time is the article's last date, and enabled records whether
 * premium content was stored. The index lives in one gzip file under the files folder and is
 * rewritten on every change.
 */
public class ArticleCache {

    private final File file;
    /**
     * The most recently stored entry comes first, so saved articles list newest first.
     */
    private final ArrayList<Link> links = new ArrayList<>();

    public ArticleCache(Context context) {
        // The file name is fixed, so every instance in the process reads and writes the same file
        // while each keeps its own list.
        file = new File(context.getFilesDir(), "ac");
        readIndex();
    }

    private void readIndex() {
        // With no file yet, the index starts empty.
        if (!file.exists()) {
            return;
        }

        try {
            GZIPInputStream zipStream = new GZIPInputStream(new FileInputStream(file));
            DataInputStream stream = new DataInputStream(zipStream);
            // Field order must match writeIndex.
            int count = stream.readInt();
            // A count larger than the entries present ends in an end-of-file exception, which the
            // catch turns into an empty index.
            for (int i = 0; i < count; i++) {
                String target = stream.readUTF();
                int type = stream.readInt();
                String label = stream.readUTF();
                long startTime = stream.readLong();
                long endTime = stream.readLong();
                boolean enabled = stream.readBoolean();
                links.add(new Link(target, type, label, startTime, endTime, enabled));
            }
            // Closing the data stream also closes the gzip stream and the file beneath it.
            stream.close();
            zipStream.close();
        } catch (Exception ignored) {
            // An unreadable index starts empty, and the articles are downloaded again.
            links.clear();
        }
    }

    private void writeIndex() {
        try {
            // FileOutputStream truncates the existing file before anything is written.
            GZIPOutputStream zipStream = new GZIPOutputStream(new FileOutputStream(file));
            DataOutputStream stream = new DataOutputStream(zipStream);
            stream.writeInt(links.size());
            for (Link link : links) {
                stream.writeUTF(link.getTarget());
                stream.writeInt(link.getType());
                stream.writeUTF(link.getLabel());
                stream.writeLong(link.getStartTime());
                stream.writeLong(link.getEndTime());
                stream.writeBoolean(link.isEnabled());
            }
            // Closing the data stream finishes the gzip stream and writes its trailer; without
            // this, readIndex could not read the file back.
            stream.close();
            zipStream.close();
        } catch (Exception ignored) {
            // The entries in memory stay valid, and the next change writes the file again.
        }
    }

    /**
     * A linear scan by target that returns the first match. saveArticle keeps targets unique, so
     * there is at most one.
     */
    private int indexOf(String target) {
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).getTarget().equals(target)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A copy, so callers may walk it while other threads store articles.
     */
    public synchronized ArrayList<Link> getAllArticles() {
        return new ArrayList<>(links);
    }

    /**
     * Looks the article up by its id alone. Returns null when no file is recorded for it.
     */
    public synchronized Link getArticleFor(Article article) {
        // The article's id string is the target key, so links must be stored with the article id
        // as their target.
        int index = indexOf(article.getIdString());
        return index >= 0 ? links.get(index) : null;
    }

    /**
     * Replaces any entry with the same target, so one article has one entry.
     */
    public synchronized void saveArticle(Link link) {
        int index = indexOf(link.getTarget());
        if (index >= 0) {
            links.remove(index);
        }

        // Inserting at 0 moves an updated article to the front. For a list [a, b, c], saving b
        // again gives [b, a, c].
        links.add(0, link);
        writeIndex();
    }

    /**
     * Drops the entry only. The file it names stays until it is overwritten or its folder is
     * cleared.
     */
    public synchronized void removeArticle(Link link) {
        int index = indexOf(link.getTarget());
        if (index >= 0) {
            // The file is rewritten only when an entry was removed; an unknown target changes
            // nothing.
            links.remove(index);
            writeIndex();
        }
    }
}
