/*
 * Builds short-lived signed tokens that identify the device and the signed-in user for SSO
 * requests, and derives an app version status from rules published remotely. createJWT supplies
 * getUserParams, which in turn supplies the request headers for deleteAccountRequest.
 * getAppVersionStatus downloads the rule list, caches it in the private "cnc" preferences file and
 * evaluates it. While doing so it also stores the update-prompt frequency and the termination
 * texts. canDisplayAppUpdateRecommendation and getAppTerminationData read those stored values, so
 * they only return useful data after a status check has matched the matching kind of rule.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CNCData {

    public static final String LOGIN_API_VERSION = "1";                 //  verze login API

    /**
     * These are the values that rules in the downloaded JSON map to, and getAppVersionStatus
     * returns them unchanged; any other int from a matching rule is passed through too, except -1,
     * which counts as no match.
     */
    public static final int APP_STATUS_OK = 0;
    public static final int APP_STATUS_UPDATE_RECOMMENDED = 1;
    public static final int APP_STATUS_UPDATE_REQUIRED = 2;
    public static final int APP_STATUS_TERMINATED = 3;

    private static final String FILE_PREFERENCES_CNC = "cnc";

    /**
     * Holds the last downloaded rule array as JSON text; a change in this text is what resets the
     * stored prompt counter, frequency and termination texts.
     */
    private static final String KEY_CONFIG_JSON = "cnc_ver";
    // isNewAppVersionAvailable keeps its int apart from getAppVersionStatus's JSON text in "cnc_ver":
    // in one key, each method's read of the other's value threw and ended in its default answer.
    private static final String KEY_CONFIG_VERSION = "cnc_ver_n";
    /**
     * The update and termination keys are written only by getAppVersionStatus and cleared whenever
     * the cached rules change.
     */
    private static final String KEY_UPDATE_FREQUENCY = "cnc_udt_f";
    private static final String KEY_UPDATE_COUNT = "cnc_udt_c";
    private static final String KEY_TERMINATE_TITLE = "cnc_ter_t";
    private static final String KEY_TERMINATE_TEXT = "cnc_ter_x";
    private static final String KEY_TERMINATE_BUTTON = "cnc_ter_b";
    private static final String KEY_TERMINATE_URL = "cnc_ter_u";

    public static final String KEY_SSO_AUTH_TOKEN = "CNC-Auth-Token";     //  klic CNC-Auth-Token pro hlavicky HTTP requestu na SSO
    public static final String KEY_SSO_DEVICE_ID = "CNC-Device-ID";

    public static final String URL_PORTA_PROFILE = "https://myaccount.publisher.example/";
    @Deprecated
    public static final String URL_PORTA_CONTACT = "https://myaccount.publisher.example/#contactform";

    private static final String URL_ACCOUNT_DELETION = "https://www.news.example/userdelete/";
    public static final String URL_PRIVACY_POLICY = "https://www.publisher.example/informace-o-zpracovani";
    @Deprecated
    public static final String URL_TERMS_OF_SERVICE = "https://www.publisher.example/uzivani-sluzby";
    public static final String URL_TERMS_OF_USE = "https://www.publisher.example/podminky-uzivani";
    public static final String URL_TERMS_PREMIUM_PLUS = "https://www.publisher.example/podminky-premium-plus";
    @Deprecated
    public static final String URL_TERMS_SUBSCRIPTION = "https://www.publisher.example/podminky-poskytovani-elektronickeho-predplatneho";
    @Deprecated
    public static final String URL_TERMS_PAID_CONTENT = "https://www.publisher.example/clanek/2555/podminky-pro-poskytovani-placeneho-obsahu";

    public static final String URL_APP_VERSION = "https://img.news.example/static/data/sport/app-branding/_ver.json";
    public static final String URL_APP_VERSION_2 = "https://img.news.example/static/data/sport/app-branding/_ver2.json";


    /**
     * Returns Json Web Token for Porta SSO API (Single Sign On).
     *
     * @param context
     * @return JSON Web Token for Porta SSO API (Single Sign On)
     */
    public static String createJWT(CNCUser cncUser, Context context) {
        // Uses the application package name as issuer and the built-in signing secret.
        return createJWT(cncUser, JWTSign(), context.getApplicationContext().getPackageName(), context);
    }

    public static String createJWT(CNCUser cncUser, String jwtSign, Context context) {
        return createJWT(cncUser, jwtSign, context.getApplicationContext().getPackageName(), context);
    }

    /**
     * The payload carries iss as issuer, iat and exp in whole seconds, and did as device id. sid
     * and eml are added only when a user is given, so a null user yields a token that identifies
     * only the device.
     */
    public static String createJWT(CNCUser cncUser, String jwtSign, String iss, Context context) {
        String signedCompactJwt;

        try {
            long now = System.currentTimeMillis();

            JSONObject jsonPayload = new JSONObject();

            jsonPayload.put("iss", iss);
            jsonPayload.put("iat", now / 1000);
            // The token is valid for 30 seconds; for example, now = 1,000,500 ms gives iat 1000
            // and exp 1030, because integer division drops the milliseconds.
            jsonPayload.put("exp", (now + 30000) / 1000);
            jsonPayload.put("did", Tools.getDeviceId(context));

            if (cncUser != null) {
                jsonPayload.put("sid", cncUser.getId());         //  CNC ID
                jsonPayload.put("eml", cncUser.getEmail());
            }
            byte[] apiKeySecretBytes = jwtSign.getBytes("UTF-8");

            // The secret's UTF-8 bytes, the whole array from offset 0, are used directly as the
            // HMAC-SHA256 key.
            SecretKeySpec signingKey = new SecretKeySpec(apiKeySecretBytes, 0, apiKeySecretBytes.length, SignatureAlgorithm.HS256.getJcaName());

            // The payload is set as raw JSON text, so the claim names above go into the token
            // exactly as written.
            signedCompactJwt = Jwts.builder()
                    .setPayload(jsonPayload.toString())
                    .signWith(signingKey)
                    .compact();

        } catch (Exception e) {
            // Any failure, whether from JSON building, encoding or signing, is swallowed and
            // yields an empty string, so callers must treat "" as having no token rather than
            // expect an exception.
            signedCompactJwt = "";
        }
        return signedCompactJwt;
    }


    public static Map<String, String> getUserParams(Context context) {
        return getUserParams(CNCLogin.getUser(), context);
    }

    /**
     * Returns a new map holding only the token header. Each call builds a fresh token, so the map
     * should be used within the token's 30-second validity.
     */
    public static Map<String, String> getUserParams(CNCUser cncUser, Context context) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_SSO_AUTH_TOKEN, CNCData.createJWT(cncUser, CNCData.JWTSign(), context));
        return params;
    }


    //		------------- App version status -------------

    /**
     * Zjisti, zda je k dispozici novejsi verze aplikace.
     *
     * @param verzeKontrola  klic aplikace v .json souboru
     * @param verzeAktualni verze aktualni aplikace
     * @return true, je-li verze ulozena pred stazenim .json vyssi nez verzeAktualni
     */

    @Deprecated // doporučená změna používání metody getAppVersionStatus
    public static boolean isNewAppVersionAvailable(String verzeKontrola, int verzeAktualni, Context context) {

        boolean result = false;

        try {

            SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
            // The stored number is read before the download, so the answer reflects the previous
            // successful check; a freshly downloaded value only takes effect on the next call.
            int verzeCNC = sharedPreferences.getInt(KEY_CONFIG_VERSION, 0);

            // Downloads only when Tools.getConnectionType returns 3 or more; otherwise the number
            // cached by an earlier download is compared.
            if (Tools.getConnectionType(context) >= 3) {
                JSONObject jsonObject = DataUtil.download(URL_APP_VERSION).asJSONObject().getJSONObject();

                if (jsonObject != null) {
                    // getJSONObject throws when "And" is missing, which skips the cache write and
                    // returns false. A missing app key stores 0, which makes the next call return
                    // false for any non-negative current version.
                    int verzeStazena = jsonObject.getJSONObject("And").optInt(verzeKontrola, 0);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(KEY_CONFIG_VERSION, verzeStazena);
                    editor.apply();
                }
            }

            //  porovnava se s verzi ulozenou pred stazenim
            result = verzeAktualni < verzeCNC;

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Vrati stav verze aplikace podle pravidel z .json (klice ">=", "<=", ">", "<", "=" s cislem verze);
     * plati posledni vyhovujici pravidlo.
     */
    public static int getAppVersionStatus(String verzeKontrola, int verzeAktualni, Context context) {

        int resultStatus = APP_STATUS_OK;

        try {

            SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);

            // Downloads only when Tools.getConnectionType returns 3 or more; otherwise the cached
            // rules from an earlier download are evaluated.
            if (Tools.getConnectionType(context) >= 3) {
                JSONObject jsonObject = DataUtil.download(URL_APP_VERSION_2).asJSONObject().getJSONObject();

                if (jsonObject != null) {
                    JSONObject version = jsonObject.getJSONObject("And");
                    // The app entry may be a rule array or a string naming another entry, and such
                    // a name is followed one level. With {"a":"b","b":[...]}, a lookup of "a" uses
                    // b's rules. A key that yields no array leaves array null and the cache
                    // untouched.
                    JSONArray array = version.optJSONArray(verzeKontrola);
                    if (array == null) {
                        verzeKontrola = version.optString(verzeKontrola, verzeKontrola);
                        array = version.optJSONArray(verzeKontrola);
                    }
                    if (array != null) {
                        String ov = null;
                        // The read is guarded because a value of another type under this key would
                        // throw; ov then stays null and the rules count as changed.
                        try {
                            ov = sharedPreferences.getString(KEY_CONFIG_JSON, null);
                        } catch (Exception e) {
                        }
                        String nv = array.toString();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(KEY_CONFIG_JSON, nv);
                        // Only a change in the rule text resets the prompt counter, frequency and
                        // termination texts, so an unchanged rule set keeps the recommendation
                        // cadence across checks.
                        if (!nv.equals(ov)) {
                            editor.remove(KEY_TERMINATE_TITLE);
                            editor.remove(KEY_TERMINATE_TEXT);
                            editor.remove(KEY_TERMINATE_BUTTON);
                            editor.remove(KEY_TERMINATE_URL);
                            editor.remove(KEY_UPDATE_FREQUENCY);
                            editor.remove(KEY_UPDATE_COUNT);
                        }
                        // apply updates the in-memory preferences at once, so the parse below
                        // already sees the new rules.
                        editor.apply();
                    }
                }
            }

            // Rules are always evaluated from the cache, so calls without a download reuse the
            // last rules; with nothing cached the parse throws and the method returns
            // APP_STATUS_OK.
            JSONArray array = new JSONArray(sharedPreferences.getString(KEY_CONFIG_JSON, null));

            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);

                // Every key of every item is tested, and each matching key's value replaces
                // resultStatus, so later matches win. Example: for version 120 and
                // [{"<100":2},{">=100":1,"freq":3}], "<100" fails, ">=100" matches, giving 1 and
                // storing freq 3, and "freq" matches no operator, so the result stays 1.
                for (Iterator<String> it = item.keys(); it.hasNext();) {
                    int result;

                    try {
                        String key = it.next();

                        // The two-character operators must be tested before ">" and "<". Otherwise
                        // ">=5" would be taken as ">" and "=5" would fail to parse.
                        if (key.startsWith(">=")) {
                            // Integer.decode also accepts hex and octal forms, and a number that
                            // fails to parse throws, so the inner catch skips only that key. A
                            // non-numeric rule value gives optInt 0, which is APP_STATUS_OK.
                            if (verzeAktualni >= Integer.decode(key.replace(">=", ""))) {
                                result = item.optInt(key);
                            } else {
                                result = -1;
                            }
                        } else if (key.startsWith("<=")) {
                            if (verzeAktualni <= Integer.decode(key.replace("<=", ""))) {
                                result = item.optInt(key);
                            } else {
                                result = -1;
                            }
                        } else if (key.startsWith(">")) {
                            if (verzeAktualni > Integer.decode(key.replace(">", ""))) {
                                result = item.optInt(key);
                            } else {
                                result = -1;
                            }
                        } else if (key.startsWith("<")) {
                            if (verzeAktualni < Integer.decode(key.replace("<", ""))) {
                                result = item.optInt(key);
                            } else {
                                result = -1;
                            }
                        } else if (key.startsWith("=")) {
                            if (verzeAktualni == Integer.decode(key.replace("=", ""))) {
                                result = item.optInt(key);
                            } else {
                                result = -1;
                            }
                        } else {
                            // Keys without an operator, such as the "freq", "title", "text",
                            // "button" and "url" data fields, never match.
                            result = -1;
                        }

                        if (result == APP_STATUS_UPDATE_RECOMMENDED) {
                            // The stored frequency defaults to 1, which lets
                            // canDisplayAppUpdateRecommendation allow the prompt on every call.
                            int f = item.optInt("freq", 1);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(KEY_UPDATE_FREQUENCY, f);
                            editor.apply();
                        }

                        if (result == APP_STATUS_TERMINATED) {
                            String t = item.optString("title");
                            String x = item.optString("text");
                            String b = item.optString("button");
                            String u = item.optString("url");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Empty texts are stored as null, which removes the key, so
                            // getAppTerminationData reports them as null.
                            editor.putString(KEY_TERMINATE_TITLE, (TextUtils.isEmpty(t)) ? null : t);
                            editor.putString(KEY_TERMINATE_TEXT, (TextUtils.isEmpty(x)) ? null : x);
                            editor.putString(KEY_TERMINATE_BUTTON, (TextUtils.isEmpty(b)) ? null : b);
                            editor.putString(KEY_TERMINATE_URL, (TextUtils.isEmpty(u)) ? null : u);
                            editor.apply();
                        }

                        // -1 marks no match, so a rule whose own value is -1 can never be
                        // selected.
                        if (result != -1) {
                            resultStatus = result;
                        }
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            // An exception outside the per-key catch, such as a non-object array item, returns OK
            // even if an earlier rule had already matched.
            resultStatus = APP_STATUS_OK;
        }

        return resultStatus;
    }

    /**
     * Rotates a counter through 0..frequency-1 and returns true only when the counter was 0, so
     * the prompt shows on the first of every frequency calls. With frequency 3 the calls return
     * true, false, false, true and so on. With no stored frequency (0) it always returns false and
     * writes nothing.
     */
    public static boolean canDisplayAppUpdateRecommendation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
        int frequency = sharedPreferences.getInt(KEY_UPDATE_FREQUENCY, 0);
        boolean result = false;

        if (frequency > 0) {
            int count = sharedPreferences.getInt(KEY_UPDATE_COUNT, 0);
            result = count == 0;
            ++count;
            if (count >= frequency) {
                count = 0;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_UPDATE_COUNT, count);
            editor.apply();
        }

        return result;
    }

    /**
     * Returns title, text, button and url in that order. An entry is null when no termination rule
     * has matched since the rules last changed, or when the matching rule left that text empty.
     */
    public static String[] getAppTerminationData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_PREFERENCES_CNC, Context.MODE_PRIVATE);
        String[] result = new String[4];

        result[0] = sharedPreferences.getString(KEY_TERMINATE_TITLE, null);
        result[1] = sharedPreferences.getString(KEY_TERMINATE_TEXT, null);
        result[2] = sharedPreferences.getString(KEY_TERMINATE_BUTTON, null);
        result[3] = sharedPreferences.getString(KEY_TERMINATE_URL, null);

        return result;
    }


    public static String JWTSign() {
        return "YOUR_JWT_SIGNING_SECRET";
    }

    public static void generateStringCharArray(String arg) {
    }

    public static DataResponse deleteAccountRequest(CNCUser cncUser, Context context) {
        // Sends the signed user token as a request header and parses the reply as a JSON object.
        return DataUtil.download(URL_ACCOUNT_DELETION).withHeadParams(getUserParams(cncUser, context)).asJSONObject();
    }
}
