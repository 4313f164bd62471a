package de.valrovan.navship.progressing;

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

/**
 * This creates an general rest API call class.
 */
public class ApiCall {
    /**
     * Pairs accumulate on this instance and are written as the request body on every call it
     * makes.
     */
    private final ArrayList<KeyValuePair> nameValuePairs = new ArrayList<>();
    /**
     * Holds the resolved URL, including the server prefix. It is written on the worker thread.
     */
    public String uri;

    /**
     * Relative paths among these constants are prefixed with this base by performApiCall; full
     * URLs are used as they are.
     */
    public static final String SERVER_HTTPS_URL = "https://service.example/";
    public static final String PHP_TILE_DIR = "tiles/allmaps.php";
    /**
     * The caller has to replace {tl} and {txt} before use.
     */
    public static final String TRANSLATION = "https://translate.google.com/?sl=auto&tl={tl}&text={txt}&op=translate";
    public static final String VOUCHER_URL = "voucher.php";
    public static final String COUPONS_URL = "coupons/useCoupon.php";
    public static final String NEWS_JSON = "getNews.php";
    public static final String AD_VIDEOS = SERVER_HTTPS_URL+"ad/";
    public static final String PREMIUM_ACCOUNT_GET_URL = "premium/get.php";
    public static final String PREMIUM_ACCOUNT_CALL_URL = "premium/call.php";
    public static final String SUBMIT_ERROR_PHP_FILE = "addError.php";
    public static final String ACCOUNT_DELETE_URL = SERVER_HTTPS_URL+"deleteAccountByToken.php";
    public static final String PHP_LOGIN_BY_GOOGLE_URL = "https://routing.service.example/login_by_google.php";
    public static final String PHP_LOGIN_BY_APPLE_URL = "https://routing.service.example/login_by_apple.php";
    public static final String PHP_GET_USER_URL = "verifyApp.php";
    public static final String PHP_REGISTER_USER = "https://routing.service.example/register.php";
    public static final String PHP_COUNT_SALE = "countSale.php";
    public static final String PHP_REQUEST_ROUTE = "https://router.service.example/request_route.php";
    public static final String PHP_GET_IMAGE = "getImage.php";
    public static final String PHP_FORGOT_PW = "https://routing.service.example/pwreset.php";
    public static final String PHP_GET_ONLINE_ROUTES_URL = "https://routing.service.example/get_routes.php";
    public static final String PHP_ADD_ONLINE_ROUTES_URL = "https://routing.service.example/add_route.php";
    public static final String PHP_SHARE_LINK = SERVER_HTTPS_URL+"share/getRoute.php";
    public static final String PHP_GET_SHARED_ROUTE = SERVER_HTTPS_URL+"share/get_public_route.php";
    public static final String PHP_GET_BOATS = "https://routing.service.example/get_boats.php";
    public static final String PHP_SAVE_BOAT = "https://routing.service.example/save_boat.php";
    /**
     * The bounds value is appended directly after "bounds=".
     */
    public static final String BSH_BACKGROUND_URL = "https://bsh.service.example/get.php?background=1&bounds=";
    public static final String BSH_FOREGROUND_URL = "https://bsh.service.example/get.php?bounds=";
    public static final String PHP_GEOCODE_COORDINATES = SERVER_HTTPS_URL+"geocoding/getCoordinates.php";
    public static final String PHP_GEOCODE_LOCATION = SERVER_HTTPS_URL+"geocoding/getLocation.php";

    private Runnable onSuccess = null;
    private Runnable onFail = null;
    private InputStream receivedStream;

    /**
     * Sets an runnable which will be executed when the api call succeeds.
     *
     * @param onSuccess runnable to run on success
     */
    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * Sets an runnable which will be executed when the api call fails.
     *
     * @param onFail runnable to run on failure
     */
    public void setOnFail(Runnable onFail) {
        this.onFail = onFail;
    }

    /**
     * This adds key-value pair to the api call.
     *
     * @param key:   name of key to transmit
     * @param value: which should be send
     */
    public void addPair(String key, String value) {
        this.nameValuePairs.add(new KeyValuePair(key, value));
    }

    /**
     * Reads the received stream of the given api call into a string. Has to be run in an async
     * task or thread.
     *
     * @param apiCall ApiCall object with a received stream
     * @return String from api call or an empty string on failure
     */
    public static String getResultFromQuery(ApiCall apiCall) {
        BufferedReader rd;
        StringBuilder result = new StringBuilder();
        try {
            Log.e("navshipimages", "get query result: " + apiCall.uri);
            // A null stream, such as before a successful call, ends in the catch and returns "".
            rd = new BufferedReader(new InputStreamReader(apiCall.getReceivedStream(), StandardCharsets.UTF_8), 8);
            String line;
            while ((line = rd.readLine()) != null) {
                // Every line, including the last, ends with "\n", so a non-empty result always
                // ends in a newline.
                result.append(line).append("\n");
            }
            // The stream is closed after reading, so it can be consumed only once.
            apiCall.getReceivedStream().close();
            Log.e("navshipimages", "ok");
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("navshipimages", "failed: " + e.getMessage());
            InputStream stream = apiCall.getReceivedStream();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            return "";
        }
    }

    /**
     * Creates a valid get parameter string. After adding pairs through addPair function and
     * calling this function a valid string could be submitted to server.
     *
     * @param params which should be added to query
     * @return string for api query
     * @throws UnsupportedEncodingException if UTF-8 fails
     */
    private String getQuery(ArrayList<KeyValuePair> params) throws UnsupportedEncodingException {
        // Example: pairs (a, "x y") and (b, "1&2") give "a=x+y&b=1%262". URLEncoder turns a space
        // into '+'.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (KeyValuePair pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * This creates a get call to the given url. Could only be called if the object have been instantiated.
     * Runnables should be set before. The onSuccess will run if the call succeeds and an
     * onFail if not.
     *
     * @param url to which location the api call get transferred.
     */
    public void get(String url) {
        performApiCall(url, "GET");
    }

    /**
     * This creates a post call to the given url. Could only be called if the object have been
     * instantiated. Runnables should be set before. The onSuccess will run if the call
     * succeeds and an onFail if not.
     *
     * @param url to which location the api call get transferred.
     */
    public void post(String url) {
        performApiCall(url, "POST");
    }

    private void performApiCall(String url, String method) {
        // Runs on a background pool, so get and post return at once. onSuccess and onFail are also
        // queued on background threads, not on the UI thread.
        AsyncTask.execute(() -> {
            // Only the policy of this worker thread is changed.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
            Log.d("navshipapicall", "Call " + method + ": " + url);
            HttpURLConnection connect;
            try {
                uri = url;
                if (!url.startsWith("http")) {
                    uri = SERVER_HTTPS_URL+uri;
                }
                URL u = new URL(uri);
                connect = (HttpURLConnection) u.openConnection();
                connect.setRequestMethod(method);
                // Connect and read each time out after 30 seconds.
                connect.setReadTimeout(30000);
                connect.setConnectTimeout(30000);
                connect.setDoInput(true);
                connect.setDoOutput(true);
                // With no pairs no body is written; otherwise the pairs go into the body for GET
                // as well as POST.
                if (!nameValuePairs.isEmpty()) {
                    OutputStream os = connect.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(getQuery(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();
                }
                connect.connect();
                // Without onSuccess the response stream is never fetched. getInputStream throws on
                // an HTTP error status, which leads to onFail.
                if (onSuccess != null) {
                    Log.d("navshipapicall", "> api called successfully");
                    // The stream is stored before onSuccess is queued, so the runnable can read it
                    // through getReceivedStream or getResultFromQuery.
                    receivedStream = connect.getInputStream();
                    AsyncTask.execute(onSuccess);
                }
            } catch (IOException e) {
                Log.e("navshipapicall", "IOException in http connection: " + e.getMessage());
                e.printStackTrace();
                // Without onFail, a failure is only logged.
                if (onFail != null) {
                    AsyncTask.execute(onFail);
                }
            } catch (Exception e) {
                Log.e("navshipapicall", "Exception in http connection: " + e.getMessage());
                if (onFail != null) {
                    AsyncTask.execute(onFail);
                }
            }
        });
    }

    /**
     * Get the received InputStream of a successful call.
     *
     * @return InputStream or null
     */
    public InputStream getReceivedStream() {
        return receivedStream;
    }

}
