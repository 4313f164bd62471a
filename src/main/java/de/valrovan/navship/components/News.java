/*
 * Shows a rotating news teaser (headline, shortened text, image and a tap-to-open link) in views
 * of the registered MainActivity. loadNews wires the views and next/previous buttons once per
 * activity, shows the last cached article from Storage, and starts a shared 15-second timer. It
 * then renders index currentNews from the downloaded JSON array, or requests getNews.php in the
 * current language if none is held. handleResponse parses one entry, keeps its image in a ten-slot
 * array and its text in Storage. Failures switch the panel into an error state through enable. All
 * state is static and shared across activity instances.
 */
package de.valrovan.navship.components;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.ApiCall;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class News {

    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        // A different or collected activity has no wired views yet, so init is reset and the next
        // loadNews binds views and listeners again.
        if (!isValidInstance() || getInstance() != activity) {
            init = false;
        }
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * One image slot for each index 0 to 9; an image downloaded once is reused whenever that index
     * comes round again, and nothing here clears the slots.
     */
    private final static Drawable[] drawables = new Drawable[10];

    /**
     * Views and listeners are set up on the first loadNews call for each activity; the timer only
     * once.
     */
    private static boolean init = false;
    private static Timer timer = null;
    /**
     * Index of the article shown, kept within 0 to 9 by doNext and doPrevious.
     */
    public static int currentNews = 0;
    /**
     * Once set to false, nothing in this class sets it back to true, so the panel keeps showing
     * the error text.
     */
    public static boolean isOK = true;
    private static JSONArray response = null;
    /**
     * Set by a button press, so the next timer tick is skipped and the manually chosen article is
     * not replaced on that tick.
     */
    private static boolean mutex = false;

    public static void enable(boolean online) {
        if (isValidInstance()) {
            getInstance().runOnUiThread(() -> {
                // Until loadNews has wired the views there is nothing to update.
                if (init) {
                    MainActivity instance = getInstance();
                    if (instance.newsTitleView == null || instance.newsImageView == null || instance.newsSubtitleView == null) {
                        return;
                    }
                    if (!isOK) {
                        instance.newsImageView.setImageDrawable(instance.getResources().getDrawable(R.drawable.background_online));
                        instance.newsTitleView.setText(instance.getResources().getString(R.string.errorNews));
                        instance.newsSubtitleView.setText(instance.getResources().getString(R.string.offlineModeNotice));
                    } else {
                        if (online) {
                            // Local copies let the background task render a consistent index and
                            // array even if the fields change meanwhile. If no array has been
                            // downloaded, nothing is redrawn.
                            final JSONArray cached = response;
                            final int current = currentNews;
                            if (cached != null) {
                                AsyncTask.execute(() -> handleResponse(cached, current));
                            }
                        } else {
                            instance.newsImageView.setImageDrawable(instance.getResources().getDrawable(R.drawable.background_offline));
                            instance.newsTitleView.setText(instance.getResources().getString(R.string.offlineMode));
                            instance.newsSubtitleView.setText(instance.getResources().getString(R.string.offlineModeNotice));
                        }
                    }
                }
            });
        }
    }

    /**
     * "Next" moves the index down and wraps 0 to 9, so 5 becomes 4 and 0 becomes 9. The change and
     * the reload run on a background thread.
     */
    private static void doNext() {
        AsyncTask.execute(() -> {
            int current = currentNews;
            if (current > 0) {
                --current;
                currentNews = current;
            } else {
                currentNews = 9;
            }
            loadNews();
        });
    }

    /**
     * "Previous" moves the index up and wraps 9 to 0, so 5 becomes 6 and 9 becomes 0.
     */
    private static void doPrevious() {
        AsyncTask.execute(() -> {
            int current = currentNews;
            if (current < 9) {
                ++current;
                currentNews = current;
            } else {
                currentNews = 0;
            }
            loadNews();
        });
    }

    public static void loadNews() {
        if (!init && isValidInstance()) {
            init = true;

            MainActivity instance = getInstance();
            instance.newsTitleView = instance.findViewById(R.id.newsHeadline);
            instance.newsSubtitleView = instance.findViewById(R.id.newsSubtitle);
            instance.newsImageView = instance.findViewById(R.id.newsImage);

            // The saved article is shown only when all four cached fields are present; its image
            // is fetched in the background and applied on the UI thread.
            if (Storage.load("title_news") != null && Storage.load("content_news") != null && Storage.load("link_news") != null && Storage.load("image_news") != null) {
                // load from cache
                getInstance().runOnUiThread(() -> {
                    instance.newsTitleView.setText(Storage.load("title_news"));
                    instance.newsSubtitleView.setText(Storage.load("content_news"));
                    View.OnClickListener listener = v -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Storage.load("link_news")));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getInstance().startActivity(browserIntent);
                    };
                    instance.newsTitleView.setOnClickListener(listener);
                    instance.newsSubtitleView.setOnClickListener(listener);
                });
                AsyncTask.execute(() -> {
                    Drawable drawable = UIProgressing.loadImageFromWebUrl(Storage.load("image_news"));
                    if (drawable != null) {
                        getInstance().runOnUiThread(() -> instance.newsImageView.setImageDrawable(drawable));
                    }
                });
            }

            // The timer is created once per process and outlives activity changes. It first fires
            // after 15 000 ms and then every 15 000 ms, advancing only while General.OFFLINE is
            // false.
            if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!General.OFFLINE) {
                        if (mutex) {
                            mutex = false;
                        } else {
                            doNext();
                        }
                    }
                }
            }, 15000, 15000);
            }

            if (isValidInstance()) {
                TextView newsNext = getInstance().findViewById(R.id.newsNext);
                TextView newsPrevious = getInstance().findViewById(R.id.newsPrevious);
                newsNext.setOnClickListener(v -> {
                    mutex = true;
                    doNext();
                });
                newsPrevious.setOnClickListener(v -> {
                    mutex = true;
                    doPrevious();
                });
            }
        }

        // required because it is a reference and can be outdated between threads
        final int current = currentNews;
        final JSONArray response = News.response;

        // Once an array is held it serves every index. Until then, each load issues a new request.
        if (response != null) {
            handleResponse(response, current);
        } else {
            if (isValidInstance()) {
                Log.e("navshipnews", "call news api");
                getApiCall(current).get("getNews.php?lang=" + LocaleHelper.getLanguage(getInstance()));
            }
        }
    }

    /**
     * The index is captured when the request starts, so the response renders that article even if
     * the user has moved on.
     */
    private static ApiCall getApiCall(int current) {
        ApiCall call = new ApiCall();
        call.setOnFail(() -> Log.d("navshipnews", "News fail"));
        call.setOnSuccess(() -> AsyncTask.execute(() -> {
            String resultFromQuery = ApiCall.getResultFromQuery(call);
            try {
                // The parsed array is stored for later loads before rendering. A parse error marks
                // the news as failed and shows the error state.
                response = new JSONArray(resultFromQuery);
                handleResponse(response, current);
            } catch (Exception e) {
                isOK = false;
                enable(false);
                Log.e("navshipnews", "failed: " + e.getMessage());
                e.printStackTrace();
            }
        }));
        return call;
    }

    private static void handleResponse(JSONArray array, int current) {
        try {
            // An index past the end of the array is ignored without error: with five articles,
            // indexes 5 to 9 leave the panel unchanged.
            if (array.length() > current) {
                JSONObject article = array.getJSONObject(current);
                // The rendered title goes through StringUtils.unescapeHtml3. Then everything from
                // < to the next > is removed and the result trimmed, so "<b>Storm</b> warning"
                // becomes "Storm warning".
                String headline = StringUtils.unescapeHtml3(article.getJSONObject("title").getString("rendered")).replaceAll("<[^>]*>", "").trim();
                String content = StringUtils.unescapeHtml3(article.getJSONObject("content").getString("rendered")).replaceAll("<[^>]*>", "").trim();
                // Text longer than 92 characters is cut to its first 90, while text of 91 or 92
                // characters is kept whole.
                String extractedContent = (content.length() > 92) ? content.substring(0, 90) : content;
                String permalink = article.getString("link");
                // Only the first featured-media entry supplies the image. A missing _embedded or
                // an empty media list throws and lands in the error path below.
                JSONArray links = article.getJSONObject("_embedded").getJSONArray("wp:featuredmedia");
                String wideImage = links.getJSONObject(0).getString("source_url");
                Drawable _drawable = drawables[current];
                // The image is downloaded only when the slot for this index is still empty.
                if (_drawable == null) {
                    _drawable = UIProgressing.loadImageFromWebUrl(wideImage);
                    drawables[current] = _drawable;
                }
                final Drawable finalDrawable = _drawable;
                if (isValidInstance()) {
                    getInstance().runOnUiThread(() -> {
                        MainActivity instance = getInstance();
                        if (instance.newsTitleView != null && instance.newsSubtitleView != null && instance.newsImageView != null) {
                            instance.newsTitleView.setText(headline);
                            instance.newsSubtitleView.setText(extractedContent);
                            instance.newsImageView.setImageDrawable(finalDrawable);
                            View.OnClickListener listener = view -> {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(permalink));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    instance.startActivity(browserIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            };
                            instance.newsTitleView.setOnClickListener(listener);
                            instance.newsSubtitleView.setOnClickListener(listener);
                        }
                        // The article is saved even when the views are missing, so the next
                        // loadNews that wires views can show it from the cache.
                        Storage.save("title_news", headline);
                        Storage.save("content_news", extractedContent);
                        Storage.save("link_news", permalink);
                        Storage.save("image_news", wideImage);
                    });
                }
            }
        } catch (Exception e2) {
            // Any parse or lookup failure disables the news permanently for this process and
            // switches the panel to its error text.
            isOK = false;
            enable(false);
            Log.e("navshipnews", "failed: " + e2.getMessage());
            e2.printStackTrace();
        }
    }
}
