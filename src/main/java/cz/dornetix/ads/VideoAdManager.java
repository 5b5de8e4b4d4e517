/*
 * Keeps a process-wide list of video ads fetched from a VAST-style XML URL and hands them out one
 * at a time. initApp stores the application context and the URL, and getInstance needs both before
 * it creates the single instance. updateData downloads and parses the document on a background
 * thread, follows one level of Wrapper redirection, picks a video file suited to the connection
 * and screen, and swaps in the new list. getNextAd walks the list round-robin and sets
 * updateNeeded when it wraps or finds nothing, which updateIfNeeded uses to start the next
 * download. sendEvent requests an ad's tracking or impression URLs on a background thread.
 */
package cz.dornetix.ads;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;

import cz.dornetix.tools.HttpClient;
import cz.dornetix.tools.Tools;

import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VideoAdManager {

    /**
     * Event codes accepted by sendEvent; any other value sends no requests.
     */
    public static final int EVENT_AD_START = 0;
    public static final int EVENT_AD_FIRST_QUARTILE = 1;
    public static final int EVENT_AD_MIDPOINT = 2;
    public static final int EVENT_AD_THIRD_QUARTILE = 3;
    public static final int EVENT_AD_COMPLETE = 4;
    public static final int EVENT_AD_CLOSE = 5;
    public static final int EVENT_AD_SKIP = 6;
    public static final int EVENT_AD_CLICK = 7;
    public static final int EVENT_IMPRESSION = 8;

    // singleton related
    private static Context applicationContext;
    /**
     * May contain the placeholder %%RANDOM%%, which is replaced by a random integer on each
     * download.
     */
    private static String adDefinitionUrl;
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static volatile VideoAdManager instance;

    /**
     * Replaced as a whole by the download thread and read on the caller's thread without locking;
     * getNextAd reads it once.
     */
    private volatile ArrayList<VideoAd> ads = new ArrayList<>();
    /**
     * Position of the next ad in ads. It is not reset when the list is replaced, and while it lies
     * outside the list getNextAd returns null and sets updateNeeded.
     */
    private int adIndex = 0;
    /**
     * Set by getNextAd when the list is exhausted or empty, and by a download that yields no
     * usable ads; updateIfNeeded reads it.
     */
    private boolean updateNeeded = false;

    private VideoAdManager() {
        // Singleton, do not call me ;)
    }

    /**
     * Sets only the shared URL and not the application context, so getInstance still throws until
     * initApp has run.
     */
    @Deprecated
    public VideoAdManager(String adDefinitionUrl) {
        // Deprecated, use init method instead
        VideoAdManager.adDefinitionUrl = adDefinitionUrl;
    }

    private static void checkIfInitialized() {
        if ((applicationContext == null) || (adDefinitionUrl == null)) {
            throw new NullPointerException("VideoAdManager not initialized, make sure to call VideoAdManager.initApp first!");
        }
    }

    /**
     * The first call throws NullPointerException unless initApp has supplied both the context and
     * the URL. Later calls return the same instance without checking again.
     */
    public static synchronized VideoAdManager getInstance() {
        if (instance == null) {
            checkIfInitialized();
            instance = new VideoAdManager();
        }
        return instance;
    }

    public static synchronized void initApp(Application application, String adDefinitionUrl) {
        // The application context is kept rather than the Application passed in. A later call
        // replaces both values for every user of the instance.
        applicationContext = application.getApplicationContext();
        VideoAdManager.adDefinitionUrl = adDefinitionUrl;
    }

    // parse ad XML element and optionally replace data by VAST wrapper ad
    private VideoAd parseAdElement(Element adElement, Context context) {
        // The ad's own InLine data is read first. If the ad has a Wrapper, its impressions are
        // added, and the first Ad in the fetched document is parsed into the same object: its
        // impressions are appended, and any field it sets overwrites the earlier value. Only one
        // level is followed, because the fetched ad goes through the three-argument overload,
        // which does not look for a Wrapper. The HTTP call blocks the calling thread, here the
        // updateData download thread.
        VideoAd videoAd = new VideoAd();
        this.parseAdElement(adElement, videoAd, context);

        // check for wrapper element and follow VASTAdTagURI
        NodeList wrapperNodes = adElement.getElementsByTagName("Wrapper");
        if (wrapperNodes.getLength() > 0) {
            // wrapper exists, parse impressions
            Element wrapperElement = (Element) wrapperNodes.item(0);
            this.parseImpressions(videoAd, wrapperElement);

            NodeList vastUriNodes = wrapperElement.getElementsByTagName("VASTAdTagURI");
            if (vastUriNodes.getLength() > 0) {
                // wrapping VAST ad, read data from it
                Element vastUriElement = (Element) vastUriNodes.item(0);
                String url = vastUriElement.getTextContent();

                // Any network or XML failure leaves videoAd as the outer ad made it. The
                // try-with-resources closes the response on both paths.
                try (Response wrapperResponse = HttpClient.getInstance().execute(url)) {
                    ResponseBody responseBody = wrapperResponse.body();
                    if (wrapperResponse.isSuccessful() && (responseBody != null)) {
                        InputStream responseStream = responseBody.byteStream();
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // do not resolve external entities
                        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        Document doc = db.parse(responseStream);
                        NodeList nList = doc.getElementsByTagName("Ad");
                        if (nList.getLength() > 0) {
                            this.parseAdElement((Element) nList.item(0), videoAd, context);
                        }
                    }
                } catch (Exception e) {
                    // ignore wrapper errors
                }
            }
        }
        return videoAd;
    }

    private void parseImpressions(VideoAd videoAd, Element element) {
        // getElementsByTagName searches all descendants, so nested Impression elements are
        // collected too; empty ones are skipped.
        NodeList impressionNodes = element.getElementsByTagName("Impression");
        for (int j=0;j<impressionNodes.getLength();j++) {
            Element impressionElement = (Element) impressionNodes.item(j);
            String url = impressionElement.getTextContent();
            if (!TextUtils.isEmpty(url)) {
                videoAd.addImpressionUrl(url);
            }
        }
    }

    /**
     * Returns milliseconds from an HH:mm:ss or HH:mm:ss.SSS string, for example 00:01:30 gives
     * 90000. A dot selects the longer pattern, but the fraction is dropped, so 00:00:15.500 gives
     * 15000. Any unparseable value, such as a percentage, gives 0.
     */
    private long parseTime(String timeString) {
        try {
            String pattern;
            if (timeString.contains(".")) {
                pattern = "HH:mm:ss.SSS";
            } else {
                pattern = "HH:mm:ss";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            Date date;
            date = sdf.parse(timeString);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hours = calendar.get(Calendar.HOUR);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            return seconds * 1000L + minutes * 60000L + hours * 3600000L;

        } catch (ParseException pe) {
            // parsing error
        }
        return 0L;
    }

    /**
     * Returns the ads in order and wraps to the start. With three ads and adIndex 2 it returns the
     * third ad, resets adIndex to 0 and sets updateNeeded. An empty list or an out-of-range index
     * returns null and also sets updateNeeded. A returned ad before the end clears the flag.
     */
    public VideoAd getNextAd() {
        ArrayList<VideoAd> ads = this.ads;
        VideoAd ad = null;
        if ((ads.size()>0) && (adIndex>=0) && (adIndex<ads.size())) {
            ad = ads.get(adIndex);

            adIndex++;

            // if index is over list size reset it and require update
            if (adIndex>=ads.size()) {
                adIndex = 0;
                updateNeeded = true;
            } else {
                updateNeeded = false;
            }
        } else {
            updateNeeded = true;
        }
        return ad;
    }

    /**
     * True exactly when getNextAd would return an ad. It changes no state.
     */
    public boolean hasNextAd() {
        return ((ads.size()>0) && (adIndex>=0) && (adIndex<ads.size()));
    }

    public void sendEvent(VideoAd ad, int event) {
        // Tracking getters return null for events the XML did not define, and the thread skips
        // those. For impressions, every stored URL is copied into the local list.
        final ArrayList<String> urlList = new ArrayList<>();
        switch (event) {
            case EVENT_AD_START:
                urlList.add(ad.getStartEvent());
                break;
            case EVENT_AD_FIRST_QUARTILE:
                urlList.add(ad.getFirstQuartileEvent());
                break;
            case EVENT_AD_MIDPOINT:
                urlList.add(ad.getMidpointEvent());
                break;
            case EVENT_AD_THIRD_QUARTILE:
                urlList.add(ad.getThirdQuartileEvent());
                break;
            case EVENT_AD_COMPLETE:
                urlList.add(ad.getCompleteEvent());
                break;
            case EVENT_AD_CLOSE:
                urlList.add(ad.getCloseEvent());
                break;
            case EVENT_AD_SKIP:
                urlList.add(ad.getSkipEvent());
                break;
            case EVENT_AD_CLICK:
                urlList.add(ad.getClickEvent());
                break;
            case EVENT_IMPRESSION:
                urlList.addAll(ad.getImpressions());
                break;
        }

        // start new background thread
        (new Thread() {
            @Override
            public void run() {
                // Requests run one after another on a new thread for each call. Results and
                // failures are not reported back.
                for (String url : urlList) {
                    if (url != null) {
                        try {
                            HttpClient.getInstance().doRequest(url).isSuccessful();
                        } catch (Exception e) {
                            // ignore request errors
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Uses the context saved by initApp.
     */
    public void updateData() {
        this.updateData(applicationContext);
    }

    @Deprecated
    public void updateIfNeeded(Context context) {
        if (this.updateNeeded) {
            this.updateData(context);
        }
    }

    @Deprecated
    public void updateData(Context context) {
        // errors are ignored, the current ads are kept in that case
        if (!TextUtils.isEmpty(VideoAdManager.adDefinitionUrl)
                && Tools.isConnected(context)) {

            // The placeholder is replaced by a new random integer, which can be negative, on every
            // download.
            String url = VideoAdManager.adDefinitionUrl.replace("%%RANDOM%%",
                    Integer.toString(new Random().nextInt()));

            // Each call starts its own thread. Two downloads can run at once, and the one that
            // finishes last sets ads.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try (Response response = HttpClient.getInstance().execute(url)) {
                        ArrayList<VideoAd> tmpAds = new ArrayList<>();
                        ResponseBody responseBody = response.body();
                        if (response.isSuccessful() && (responseBody != null)) {
                            InputStream responseStream = responseBody.byteStream();
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            // do not resolve external entities
                            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                            Document doc = db.parse(responseStream);
                            NodeList nList = doc.getElementsByTagName("Ad");
                            // Ads for which no video URL was chosen are dropped.
                            for (int i = 0; i < nList.getLength(); i++) {
                                Element adElement = (Element) nList.item(i);
                                VideoAd videoAd = parseAdElement(adElement, context);
                                if (!TextUtils.isEmpty(videoAd.getVideoUrl())) {
                                    tmpAds.add(videoAd);
                                }
                            }
                            // The list is replaced even when it is empty, and updateNeeded then
                            // stays true, so the next updateIfNeeded downloads again. An
                            // unsuccessful response leaves both values unchanged.
                            updateNeeded = (tmpAds.size()==0);
                            ads = tmpAds;
                        }
                    } catch (Exception e) {
                        // ignore loading errors
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Downloads only after getNextAd has wrapped or found nothing, or after the last completed
     * download produced no usable ads.
     */
    public void updateIfNeeded() {
        if (this.updateNeeded) {
            this.updateData(applicationContext);
        }
    }

    private void parseAdElement(Element adElement, VideoAd videoAd, Context context) {
        // Only the first InLine element under the ad is read. Without one, videoAd is left
        // unchanged.
        NodeList inLineElements = adElement.getElementsByTagName("InLine");
        if (inLineElements.getLength()>0) {
            Element inLineElement = (Element) inLineElements.item(0);
            NodeList titleNodes = inLineElement.getElementsByTagName("AdTitle");

            if (titleNodes.getLength()>0) {
                Element adTitleElement = (Element) titleNodes.item(0);
                String adTitle = adTitleElement.getTextContent();
                videoAd.setTitle(adTitle);
            }

            this.parseImpressions(videoAd, inLineElement);

            NodeList linearNodes = inLineElement.getElementsByTagName("Linear");
            if (linearNodes.getLength() > 0) {
                Element linearElement = (Element) linearNodes.item(0);
                // A skipoffset that parses to 0 or fails to parse keeps the existing value, which
                // is 7000 ms by default.
                if (linearElement.hasAttribute("skipoffset")) {
                    long skipOffset = this.parseTime(linearElement.getAttribute("skipoffset"));
                    if (skipOffset > 0) {
                        videoAd.setSkipOffset(skipOffset);
                    }
                }
                // item(0) returns null when there is no Duration element, hence the check. An
                // unparseable duration sets 0.
                Element durationElement = (Element) linearElement.getElementsByTagName("Duration").item(0);
                if (durationElement != null) {
                    long duration = this.parseTime(durationElement.getTextContent());
                    videoAd.setDuration(duration);
                }
                String videoUrl = null;

                // resolve target height by connection type
                int maxHeight = 0;
                // The connection type sets a height cap, for example 4G allows 720. Any value
                // other than the three listed falls back to 360.
                switch (Tools.getConnectionType(context)) {
                    case Tools.CONNECTION_WIFI:
                        maxHeight = 1080;
                        break;
                    case Tools.CONNECTION_4G:
                        maxHeight = 720;
                        break;
                    case Tools.CONNECTION_3G:
                        maxHeight = 540;
                        break;
                    default:
                        maxHeight = 360;
                }

                // The cap is further limited to the shorter screen side. For example, Wi-Fi on a
                // 720x1280 screen gives min(1080, 720) = 720.
                int screenSize = Math.min(Tools.getScreenWidth(context), Tools.getScreenHeight(context));

                if (maxHeight>screenSize) {
                    maxHeight = screenSize;
                }

                // find the best video resource
                int pickedBitrate = 0;
                // pickedHeight 0 means nothing has been picked yet.
                int pickedHeight = 0;

                NodeList mediaFileNodes = linearElement.getElementsByTagName("MediaFile");
                // Only video/mp4 files are considered, and a missing or non-numeric width, height
                // or bitrate skips that file. A file within the cap replaces the pick if it is
                // taller or has a higher bitrate. The first mp4 is taken whatever its height, and
                // while the pick exceeds the cap any shorter file replaces it. With cap 1080,
                // files at 360p/500, 720p/1000 and 1440p/3000 pick 720p; with only 1440p and
                // 2160p, 1440p is kept.
                for (int j=0;j<mediaFileNodes.getLength();j++) {
                    boolean isBetter = false;
                    Element mediaFileElement = (Element) mediaFileNodes.item(j);
                    try {
                        String type = mediaFileElement.getAttribute("type");
                        int width = Integer.parseInt(mediaFileElement.getAttribute("width"));
                        int height = Integer.parseInt(mediaFileElement.getAttribute("height"));
                        int bitrate = Integer.parseInt(mediaFileElement.getAttribute("bitrate"));
                        String url = mediaFileElement.getTextContent();

                        if (type.equals("video/mp4")) {
                            if ((height <= maxHeight) && ((height > pickedHeight) || (bitrate > pickedBitrate))) {
                                isBetter = true;
                            } else if (pickedHeight == 0) {
                                isBetter = true;
                            } else if ((pickedHeight > maxHeight) && (height < pickedHeight)) {
                                isBetter = true;
                            }
                        }

                        if (isBetter) {
                            videoUrl = url;
                            pickedHeight = height;
                            pickedBitrate = bitrate;
                        }
                    } catch (Exception e) {
                        // ignore video parsing errors
                    }
                }

                // Null when no MediaFile qualified, and updateData then drops the ad. A later
                // parse of a wrapped ad with a Linear element overwrites this value, even with
                // null.
                videoAd.setVideoUrl(videoUrl);

                // Only the first ClickThrough and the first ClickTracking under the Linear element
                // are used.
                Element clickThroughElement = (Element) linearElement.getElementsByTagName("ClickThrough").item(0);
                if (clickThroughElement != null) {
                    String clickUrl = clickThroughElement.getTextContent();
                    videoAd.setClickUrl(clickUrl);
                }
                Element clickTrackingElement = (Element) linearElement.getElementsByTagName("ClickTracking").item(0);
                if (clickTrackingElement != null) {
                    String clickTrackEvent = clickTrackingElement.getTextContent();
                    videoAd.setClickEvent(clickTrackEvent);
                }

                NodeList trackingNodes = linearElement.getElementsByTagName("Tracking");
                // A later Tracking element for the same event overwrites an earlier one, and
                // unknown event names are ignored, so each event keeps a single URL.
                for (int j=0;j<trackingNodes.getLength();j++) {
                    Element e = (Element) trackingNodes.item(j);
                    String event = e.getAttribute("event");
                    switch (event) {
                        case "start":
                            videoAd.setStartEvent(e.getTextContent());
                            break;
                        case "firstQuartile":
                            videoAd.setFirstQuartileEvent(e.getTextContent());
                            break;
                        case "midpoint":
                            videoAd.setMidpointEvent(e.getTextContent());
                            break;
                        case "thirdQuartile":
                            videoAd.setThirdQuartileEvent(e.getTextContent());
                            break;
                        case "complete":
                            videoAd.setCompleteEvent(e.getTextContent());
                            break;
                        case "close":
                            videoAd.setCloseEvent(e.getTextContent());
                            break;
                        case "skip":
                            videoAd.setSkipEvent(e.getTextContent());
                            break;
                    }
                } // tracking events nodes loop
            }

        }

    }
}
