/*
 * Carries a result code and the data of one load through its forms. DataUtil creates it from an
 * HTTP status or a local error code, then fills in the bytes, the text and the parsed JSON in turn
 * through the package-private setters. Callers read the code and the data, and get a text for the
 * user through getErrorMessage.
 */
package cz.dornetix.tools;

import android.content.Context;

import cz.alvozo.computer.R;

import org.json.JSONObject;

/**
 * Result of a download or of a read from a local file. The result code is 0 on success, negative
 * for an error on this side (-1 nothing done, -2 no usable data, -3 no connection, -4 an exception
 * while the data was read, written or processed) and positive for the HTTP status of a response
 * that failed.
 */
public class DataResponse {
    static final int RESULT_OK = 0;
    static final int ERROR_NO_DATA = -2;
    static final int ERROR_NO_CONNECTION = -3;
    static final int ERROR_PROCESSING = -4;

    private final int resultCode;
    private final String message;
    /**
     * Not final: the setters fill these after creation, each step of DataUtil adding one form of
     * the same body.
     */
    private String data;
    private byte[] byteArray;
    private JSONObject jsonObject;

    private DataResponse(int resultCode, String message, String data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    /**
     * For a code already in this class's terms; no mapping is done, so create(-3) gives -3 and
     * create(0) gives success.
     */
    public static DataResponse create(int resultCode) {
        return new DataResponse(resultCode, null, null);
    }

    /**
     * From an HTTP status: any 2xx status gives result code 0, any other status is kept as the
     * result code, so a negative code passed here stays an error of this side.
     */
    public static DataResponse create(int statusCode, String message, String data) {
        // For example 204 gives 0, 404 stays 404, and -3 passed with an exception's text stays -3.
        int resultCode = statusCode >= 200 && statusCode < 300 ? RESULT_OK : statusCode;
        return new DataResponse(resultCode, message, data);
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccessful() {
        return resultCode == RESULT_OK;
    }

    public boolean failed() {
        return resultCode != RESULT_OK;
    }

    /**
     * The body as text: set by asString and asJSONObject, and by HttpClient.doRequest.
     */
    public String getString() {
        return data;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    /**
     * Null unless asJSONObject got a body that parses as a JSON object.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    void setString(String data) {
        this.data = data;
    }

    void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    void setJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Text for the user. Code 0 has none; a positive code is an HTTP status and is named in the
     * text; codes this class does not know give the unknown-error text.
     */
    public static String getErrorMessage(int resultCode, Context context) {
        switch (resultCode) {
            case RESULT_OK:
                return null;
            case ERROR_NO_CONNECTION:
                return context.getString(R.string.error_no_connection);
            case ERROR_NO_DATA:
                return context.getString(R.string.error_no_data);
            case ERROR_PROCESSING:
                return context.getString(R.string.error_processing);
        }
        // For example 503 is passed into the error_server text, while -1, which no case above
        // names, falls through to error_unknown.
        if (resultCode > 0) {
            return context.getString(R.string.error_server, resultCode);
        }
        return context.getString(R.string.error_unknown);
    }

    public String toString() {
        // Includes the whole body text, so the result can be long.
        return "DataResponse [" + this.resultCode + ": " + this.message + "], data: " + this.data;
    }
}
