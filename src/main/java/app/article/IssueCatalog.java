package app.article;

import android.text.TextUtils;

import cz.dornetix.tools.DataManager;
import cz.alvozo.computer.App;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data snímku plného čísla s daty aktuálního vydání
 */
public class IssueCatalog
{
    /** Klíč daného vydání. */
    private final String key;
    /** URL banneru vydání. */
    private String bannerUrl;
    /** Promobox produktu. */
    private ArrayList<Article> promobox;
    /** Top články. */
    private ArrayList<Article> topnews;
    /** Jednotlivé kategorie vycházejícího vydání. Lze mít vícero kategorií. */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Not read from the snapshot file; it is filled only through setDownloads and stays null until
     * then.
     */
    private ArrayList<DownloadTask> downloads;
    /** Soubor datového snímku na zařízení. */
    private final File file;

    /**
     * Vytvoří instanci nového snímku s daty vydání.
     *
     * @param key Klíč daného vydání.
     * @param file Soubor datového snímku na zařízení.
     */
    public IssueCatalog(String key, File file)
    {
        this.key = key;
        this.file = file;
        // The result code of load is ignored, so a missing or unreadable file gives an instance
        // with no categories and null promobox and topnews.
        load(file);
    }

    /**
     * Parser jednotlivé kategorie (otevřbáné vydání může mít vícero kategorií).
     *
     * @param json JSON zdroj s daty kategorie.
     *
     * @return Instance parsované kategorie nebo null, pokud narazil na závažnější chybu.
     */
    private Category parseCategory(JSONObject json)
    {
        try
        {
            int categoryId = json.optInt("id");
            String name = json.optString("name");
            boolean hidden = json.optInt("hidden") == 1;

            // kontrola povinných položek
            if ((categoryId > 0) && !TextUtils.isEmpty(name))
            {
                Category category = new Category(categoryId, name, hidden);

                // If the previous load already holds a category with this id, that instance gets
                // the new name and hidden flag and is returned instead. The same object therefore
                // survives a reload, and it keeps its old articles when this JSON has no articles
                // array.
                for (Category cl : categories)
                {
                    if (cl.getCategoryId() == categoryId)
                    {
                        cl.setHidden(category.isHidden());
                        cl.setName(category.getName());
                        category = cl;
                        break;
                    }
                }

                JSONArray articles = json.optJSONArray("articles");

                if (articles != null)
                {
                    ArrayList<Article> list = new ArrayList<>();

                    for (int i = 0; i < articles.length(); i++)
                    {
                        // Articles that fail to parse are dropped. An empty array gives an empty
                        // list.
                        Article item = Article.fromJson(articles.getJSONObject(i));
                        if (item != null)
                            list.add(item);
                    }

                    category.setArticles(list);
                }

                return category;
            }
        } catch (Exception ignored) { }

        // An id of 0 or less, an empty name or any parse error drops the category.
        return null;
    }

    /**
     * @return Všechny kategorie vycházejícího vydání.
     */
    public ArrayList<Category> getCategories()
    {
        return categories;
    }

    /**
     * Vrátí počet zobrazitelných kategorií z došlého vydání.
     *
     * @return Počet zobrazitelných kategorií z došlého vydání.
     */
    public int countVisibleCategories()
    {
        int count = 0;

        for (Category c : categories)
        {
            if (!c.isHidden())
                count++;
        }

        return count;
    }

    /**
     * @param index Index (0 <= index < počet kategorií)
     *
     * @return Instance kategorie nebo null, pokud takoví index neexistuje.
     */
    public Category getVisibleCategory(int index)
    {
        int i = 0;

        for (Category c : categories)
        {
            if (!c.isHidden())
            {
                if (i == index)
                    return c;
                i++;
            }
        }

        return null;
    }

    /**
     * Returns the first category with this id, or null when there is none.
     */
    public Category findCategoryById(int id)
    {
        for (Category c : categories)
        {
            if (c.getCategoryId() == id)
                return c;
        }

        return null;
    }

    /**
     * @return Soubor datového snímku na zařízení.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * @return URL banneru vydání.
     */
    public String getBannerUrl()
    {
        return bannerUrl;
    }

    public ArrayList<DownloadTask> getDownloads()
    {
        return downloads;
    }

    /**
     * @return Promobox produktu.
     */
    public ArrayList<Article> getPromobox()
    {
        return promobox;
    }

    /**
     * @return Top články.
     */
    public ArrayList<Article> getTopnews()
    {
        return topnews;
    }

    /**
     * @return Klíč daného vydání.
     */
    public String getKey()
    {
        return key;
    }

    public void setDownloads(ArrayList<DownloadTask> downloadFiles)
    {
        downloads = downloadFiles;
    }

    /**
     * Načte obsah datového snímku ze souboru.
     *
     * @param file Čitelný soubor s daty.
     *
     * @return Kód chyby nebo 0, pokud proběhlo načítání v pořádku.
     */
    public int load(File file)
    {
        try
        {
            // Only promobox and topnews are cleared before parsing. The banner URL and the
            // categories keep their previous values when the snapshot lacks those keys.
            promobox = null;
            topnews = null;

            // Result codes: -103 when the file is missing, -2 when the zip yields no text, -4 on
            // any exception, 0 on success.
            if (!file.exists())
                return -103;

            String jsoncont = DataManager.getStringFromZipFile(file);

            if (jsoncont != null)
            {
                JSONObject json = new JSONObject(jsoncont);

                // banner na domovské obrazovce
                JSONObject issue_banner = json.optJSONObject("issue_banner");

                if (issue_banner != null)
                {
                    // Compact devices read "url" and others read "url_large". A missing key gives
                    // a null banner URL.
                    String url = App.isCompactDevice() ? "url" : "url_large";
                    bannerUrl = issue_banner.optString(url, null);
                }

                JSONArray promobox_list = json.optJSONArray("promobox");

                if (promobox_list != null)
                {
                    // Items are collected in a temporary list and assigned only after the whole
                    // array is parsed, so an exception partway through leaves promobox null.
                    ArrayList<Article> temp = new ArrayList<>();

                    for (int i = 0; i < promobox_list.length(); i++)
                    {
                        Article item = Article.fromJson(promobox_list.getJSONObject(i));
                        if (item != null)
                            temp.add(item);
                    }

                    promobox = temp;
                }

                JSONArray topnews_list = json.optJSONArray("topnews");

                if (topnews_list != null)
                {
                    // Same rule as promobox: topnews is set only when the whole array parses.
                    ArrayList<Article> temp = new ArrayList<>();

                    for (int i = 0; i < topnews_list.length(); i++)
                    {
                        Article item = Article.fromJson(topnews_list.getJSONObject(i));
                        if (item != null)
                            temp.add(item);
                    }

                    topnews = temp;
                }

                // parsování jednotlivých kategorií vycházejícího vydání
                JSONArray categories = json.optJSONArray("categories");

                if (categories != null)
                {
                    // The field is replaced only after every category is parsed. Until then
                    // parseCategory still searches the old list, which is what lets it reuse
                    // existing instances. A failure partway through keeps the old list.
                    ArrayList<Category> temp = new ArrayList<>();

                    for (int i = 0; i < categories.length(); i++)
                    {
                        Category item = parseCategory(categories.getJSONObject(i));
                        if (item != null)
                            temp.add(item);
                    }

                    this.categories = temp;
                }

                return 0;
            }

            return -2;
        }
        catch (Exception ignored) { }

        return -4;
    }
}
