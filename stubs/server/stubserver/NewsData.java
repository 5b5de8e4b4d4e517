/*
 * Stand-in for the news and publisher servers' answers (news.portal.example's and news.example's
 * /app_export/, api.publisher.example's and api.example's issue list and video addresses,
 * app-computer.dornetix.cz's issue manifests), computed from stubs/data/news and stubs/data/issues
 * in the fields and formats that the app's parsers read (IssueCatalog, Article, Article2, Gallery,
 * ArticleManager, ArchiveDownloader, VideoUrlTask, WidgetProvider).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON answers by rereading the JSON files under the data folder on every call, so nothing
 * is cached and edits to the data show up at once. Articles are found by id through a linear scan
 * and ordered newest first by comparing their "yyyy-MM-dd HH:mm" date strings as text. List
 * entries carry dates as epoch seconds in the Prague zone. Category pages hold three entries each,
 * so page 2 covers indexes 3 to 5, and page 0 or less gives an empty list. An unknown article,
 * gallery or issue gives null, which the caller turns into a not-found answer.
 */
final class NewsData {

    /** Articles a category carries in the feed, and articles a category page carries. */
    private static final int FEED_CATEGORY_ARTICLES = 4;
    private static final int PAGE_SIZE = 3;

    private static final String ISSUE_TITLE = "46";
    private static final String ISSUE_PAGES = "https://app-computer.dornetix.cz/archiv-vydani/fpf/46/";
    private static final Pattern MANIFEST = Pattern.compile("/archiv-vydani/fpf/46/(\\d+)/(\\d+)/0");
    private static final Pattern ARTICLE_TAG = Pattern.compile("\\[cnc-article:(\\d+)]");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final ZoneId ZONE = ZoneId.of("Europe/Prague");

    private final File dir;

    NewsData(File dataDir) {
        dir = dataDir;
    }

    /** ArticleList.ashx: issue_banner, promobox, topnews and the categories with their newest articles. */
    JSONObject feed() throws IOException, JSONException {
        JSONObject data = object("news/feed.json");
        JSONObject feed = new JSONObject();
        feed.put("issue_banner", data.getJSONObject("issue_banner"));
        feed.put("promobox", items(data.getJSONArray("promobox")));
        feed.put("topnews", items(data.getJSONArray("topnews")));

        JSONArray categories = new JSONArray();
        JSONArray list = data.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            JSONObject category = list.getJSONObject(i);
            JSONArray articles = new JSONArray();
            List<JSONObject> inCategory = articlesOf(category.getInt("id"));
            for (int j = 0; j < inCategory.size() && j < FEED_CATEGORY_ARTICLES; j++)
                articles.put(item(inCategory.get(j)));
            categories.put(new JSONObject()
                    .put("id", category.getInt("id"))
                    .put("name", category.getString("name"))
                    .put("hidden", category.optInt("hidden"))
                    .put("articles", articles));
        }
        feed.put("categories", categories);
        return feed;
    }

    /** ArticleList.ashx?cat=ID&page=N: the category's articles, newest first, page N from 1; past the end, none. */
    JSONObject categoryPage(int categoryId, int page) throws IOException, JSONException {
        List<JSONObject> inCategory = articlesOf(categoryId);
        JSONArray articles = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < inCategory.size() && i < page * PAGE_SIZE; i++)
            articles.put(item(inCategory.get(i)));
        return new JSONObject().put("articles", articles);
    }

    /** Article.ashx?article=ID, or null for an unknown id. */
    JSONObject article(int id) throws IOException, JSONException {
        JSONObject article = find(array("news/articles.json"), id);
        if (article == null)
            return null;

        JSONObject json = new JSONObject()
                .put("title", article.getString("title"))
                .put("perex", article.optString("perex"))
                .put("author", article.optString("author"))
                .put("catname", categoryName(article.getInt("cat")))
                .put("flag", flags(article))
                .put("topvideo", article.optInt("topvideo"))
                .put("image", article.optString("img"))
                .put("url", "https://www.news.example/clanek/" + id)
                .put("date", seconds(article.getString("date")))
                .put("lastdate", seconds(article.optString("lastdate", article.getString("date"))));

        if (article.has("gallery"))
            json.put("gallery", gallery(article.getInt("gallery")));

        JSONArray videoIds = article.optJSONArray("videos");
        if (videoIds != null) {
            JSONArray videos = new JSONArray();
            for (int i = 0; i < videoIds.length(); i++) {
                JSONObject video = find(array("news/videos.json"), videoIds.getInt(i));
                JSONObject item = new JSONObject()
                        .put("id", video.getInt("id"))
                        .put("img", video.getString("img"))
                        .put("title", video.optString("title"))
                        .put("text", video.optString("text"))
                        .put("flag", video.optBoolean("paid") ? 1 : 0);
                // A paid video's addresses come only from getVideoUrl.
                if (!video.optBoolean("paid"))
                    item.put("urls", video.getJSONObject("urls"));
                videos.put(item);
            }
            json.put("video", videos);
        }

        JSONArray related = article.optJSONArray("related");
        if (related != null)
            json.put("related", items(related));

        // "articles": the ones that the body's [cnc-article:ID] tags name.
        String body = body(id);
        JSONArray tagged = new JSONArray();
        Matcher tags = ARTICLE_TAG.matcher(body != null ? body : "");
        while (tags.find())
            tagged.put(Integer.parseInt(tags.group(1)));
        if (tagged.length() > 0)
            json.put("articles", items(tagged));
        return json;
    }

    /** ArticleBody.ashx?article=ID: news/bodies/ID.html, or null. */
    String body(int id) throws IOException {
        File file = new File(dir, "news/bodies/" + id + ".html");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** difflayout/mobilapp5/galerie/ID: id, photos, lock and the items (thumb, img, text); null if unknown. */
    JSONObject gallery(int id) throws IOException, JSONException {
        JSONObject gallery = find(array("news/galleries.json"), id);
        if (gallery == null)
            return null;
        JSONArray items = gallery.getJSONArray("items");
        return new JSONObject()
                .put("id", id)
                .put("photos", items.length())
                .put("lock", gallery.optInt("lock"))
                .put("items", items);
    }

    /** getVideoUrl?ids=ID,ID,: for each known id, {"paid": ..., "urls": {"360p": ...}}. */
    JSONObject videoUrls(String ids) throws IOException, JSONException {
        JSONArray videos = array("news/videos.json");
        JSONObject json = new JSONObject();
        for (String id : ids.split(",")) {
            if (!id.trim().matches("\\d+"))
                continue;
            JSONObject video = find(videos, Integer.parseInt(id.trim()));
            if (video != null)
                json.put(id.trim(), new JSONObject()
                        .put("paid", video.optBoolean("paid"))
                        .put("urls", video.getJSONObject("urls")));
        }
        return json;
    }

    /** kategorie/4915/?mode=list&idtitul=46&offset=&limit=: titularchiv, newest issue first. */
    JSONObject issueList(String title, int offset, int limit) throws IOException, JSONException {
        List<JSONObject> issues = list(array("issues/issues.json"));
        issues.sort(Comparator.comparing((JSONObject issue) -> issue.optString("date")).reversed());
        JSONArray list = new JSONArray();
        for (int i = offset; title.equals(ISSUE_TITLE) && i >= 0 && i < issues.size() && i < offset + limit; i++) {
            JSONObject issue = issues.get(i);
            list.put(new JSONObject()
                    .put("id", issue.getString("id"))
                    .put("date_unix", issue.getString("date"))
                    .put("vydani_rok", issue.getString("rok"))
                    .put("vydani_cislo", issue.getString("cislo"))
                    .put("image", issue.getString("image"))
                    .put("image_small", issue.getString("image_small")));
        }
        return new JSONObject().put("titularchiv", list);
    }

    /**
     * archiv-vydani/fpf/46/YEAR/NUMBER/0?content&json: {"content": {"pages": [...]}}, the page
     * images found under files/app-computer.dornetix.cz for that issue; null for an unknown issue.
     */
    JSONObject issueManifest(String path) throws IOException, JSONException {
        Matcher matcher = MANIFEST.matcher(path);
        if (!matcher.matches())
            return null;
        String issue = matcher.group(1) + "/" + matcher.group(2) + "/";
        String[] names = new File(dir, "files/app-computer.dornetix.cz/archiv-vydani/fpf/46/" + issue)
                .list((folder, name) -> name.matches("\\d+\\.png"));
        if (names == null || names.length == 0)
            return null;
        List<String> pages = new ArrayList<>(List.of(names));
        pages.sort(Comparator.comparingInt(name -> Integer.parseInt(name.substring(0, name.indexOf('.')))));
        JSONArray urls = new JSONArray();
        for (String page : pages)
            urls.put(ISSUE_PAGES + issue + page);
        return new JSONObject().put("content", new JSONObject().put("pages", urls));
    }

    /** A list entry as Article.fromJson reads it. */
    private JSONObject item(JSONObject article) throws IOException, JSONException {
        JSONObject item = new JSONObject()
                .put("id", article.getInt("id"))
                .put("title", article.getString("title"))
                .put("perex", article.optString("perex"))
                .put("date", seconds(article.getString("date")))
                .put("lastdate", seconds(article.optString("lastdate", article.getString("date"))))
                .put("catname", categoryName(article.getInt("cat")))
                .put("flag", flags(article))
                .put("author", article.optString("author"))
                .put("img", article.optString("img"));
        if (article.has("gallery"))
            item.put("photos", gallery(article.getInt("gallery")).getInt("photos"));
        return item;
    }

    private JSONArray items(JSONArray ids) throws IOException, JSONException {
        JSONArray articles = array("news/articles.json");
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject article = find(articles, ids.getInt(i));
            if (article != null)
                items.put(item(article));
        }
        return items;
    }

    /** Bit 0x01 photos, 0x02 video, 0x04 premium (Article.hasPhotos, hasFlagTwo, isPinned). */
    private static int flags(JSONObject article) {
        return (article.has("gallery") ? 0x01 : 0)
                | (article.has("videos") ? 0x02 : 0)
                | (article.optBoolean("premium") ? 0x04 : 0);
    }

    private List<JSONObject> articlesOf(int categoryId) throws IOException, JSONException {
        List<JSONObject> articles = new ArrayList<>();
        for (JSONObject article : list(array("news/articles.json")))
            if (article.getInt("cat") == categoryId)
                articles.add(article);
        articles.sort(Comparator.comparing((JSONObject article) -> article.optString("date")).reversed());
        return articles;
    }

    private String categoryName(int categoryId) throws IOException, JSONException {
        JSONObject category = find(object("news/feed.json").getJSONArray("categories"), categoryId);
        return category != null ? category.getString("name") : "";
    }

    private static long seconds(String date) {
        return LocalDateTime.parse(date, DATE).atZone(ZONE).toEpochSecond();
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getInt("id") == id)
                return array.getJSONObject(i);
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject object(String name) throws IOException, JSONException {
        return new JSONObject(read(name));
    }

    private JSONArray array(String name) throws IOException, JSONException {
        return new JSONArray(read(name));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
