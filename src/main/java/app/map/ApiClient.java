/*
 * Sends one HTTP request on a background AsyncTask thread and collects key/value parameters for
 * it. A GET carries the parameters in its query string, and any other method sends them as a
 * URL-encoded body. On a 200 or 201 response with a success callback registered, the connection's
 * input stream is stored and the callback runs on a further background task, where readResponse
 * can consume it. Exceptions run the error callback if one is set. Callbacks and parameters must
 * be in place before get or post is called, because the background task reads them when it runs.
 */
package app.map;

import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ApiClient {

    /**
     * Holds the final resolved URL once the background task has run, including any query string
     * appended for a GET; readResponse logs it.
     */
    public String url;
    /**
     * QueryParam entries kept in insertion order; duplicate keys are kept and each is sent
     * separately.
     */
    private final ArrayList params = new ArrayList();
    private Runnable onError = null;
    private Runnable onSuccess = null;
    /**
     * Assigned only on the success path when onSuccess is set, just before that callback is
     * scheduled.
     */
    private InputStream responseStream;

    /**
     * A null key is dropped silently; a null value is stored as the empty string, so it encodes as
     * "key=".
     */
    public void addParam(String key, String value) {
        if(key == null) return;
        if(value != null) {
            params.add(new QueryParam(key, value));
        } else {
            params.add(new QueryParam(key, ""));
        }
    }

    /**
     * Joins the pairs as key=value separated by "&", encoding each side with URLEncoder in UTF-8,
     * so a space becomes "+": ("q","a b"),("n","1") gives "q=a+b&n=1"; an empty list gives "".
     */
    private String encodeParams(ArrayList params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Object o : params) {
            QueryParam pair = (QueryParam) o;
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Reads the stored stream to the end and appends "\n" after every line, so the text always
     * ends in a newline. The stream is closed in finally, and any exception yields "", so callers
     * cannot tell an empty body from a failure.
     */
    public static String readResponse(ApiClient client) {
        try {
            AppLog.error("navshipapicall", "get query result: " + client.url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getResponseStream(), StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                client.getResponseStream().close();
            }

            AppLog.error("navshipapicall", "ok");
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("navshipapicall", "failed: " + ex.getMessage());
            return "";
        }
    }

    public void get(String url) {
        request(url, "GET");
    }

    public InputStream getResponseStream() {
        return responseStream;
    }

    public void post(String url) {
        request(url, "POST");
    }

    private void request(String url, String method) {

        // Runs on AsyncTask's shared executor, so get and post return at once; the StrictMode
        // policy permits network access on that worker thread only.
        AsyncTask.execute(() -> {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
            try {
                // Relative paths are resolved against the API base URL
                this.url = url;
                // Any URL not starting with "http" (which also covers "https") is prefixed with
                // the fixed API base.
                if (!url.startsWith("http")) {
                    this.url = "https://boating-api.example/" + url;
                }
                // A GET carries its parameters in the query string; only other methods send a body.
                boolean hasBody = !method.equals("GET");
                if (!hasBody && !this.params.isEmpty()) {
                    // A URL that already has a query gets "&", otherwise "?": "list?page=2" plus
                    // q=x becomes "list?page=2&q=x".
                    this.url += (this.url.contains("?") ? "&" : "?") + encodeParams(this.params);
                }

                AppLog.error("navshipapicall", "Call " + method + ": " + this.url);

                URL connectURL = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection)connectURL.openConnection();

                urlConnection.setRequestMethod(method);
                // Read and connect timeouts are each 30 seconds, in milliseconds.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoInput(true);
                // Output is enabled only for methods that send a body.
                urlConnection.setDoOutput(hasBody);

                // When parameters exist they are written as the request body before connect().
                if (hasBody && !this.params.isEmpty()) {
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    String postData = ApiClient.this.encodeParams(this.params);
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                urlConnection.connect();

                // Only 200 and 201 count as success; any other code, such as 204 or 404, takes the
                // branch that logs the error body and disconnects, and onError is not run there.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    AppLog.error("navshipapicall", "urlConnection success");
                    if (this.onSuccess != null) {
                        AppLog.debug("navshipapicall", "> api called successfully");
                        // The stream is stored before the callback is scheduled so the callback
                        // can read it; the connection stays open for that read.
                        responseStream = urlConnection.getInputStream();
                        AsyncTask.execute(this.onSuccess);
                    }
                } else{
                    AppLog.error("navshipapicall", "urlConnection failed, code: " + urlConnection.getResponseCode());
                    // Error body lines are concatenated without separators for the log.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String inputLine;
                    String content = "";
                    try {
                        while ((inputLine = br.readLine()) != null) {
                            content += inputLine;
                        }
                    } finally {
                        br.close();
                        urlConnection.disconnect();
                    }
                    AppLog.error("navshipapicall", "Error message: " + content);
                }


            } catch (IOException ioex) {
                AppLog.error("navshipapicall", "IOException in http connection: " + ioex.getMessage());
                ioex.printStackTrace();
                if (this.onError != null) {
                    AsyncTask.execute(this.onError);
                }
            } catch (Exception ex) {

                AppLog.error("navshipapicall", "Exception in http connection: " + ex.getMessage());
                if (this.onError != null) {
                    AsyncTask.execute(this.onError);
                }
            }

        });
    }

    /**
     * Must be set before the background task reaches its catch blocks to take effect.
     */
    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    /**
     * Must be set before the response arrives; without it a successful response is not stored.
     */
    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }
}
