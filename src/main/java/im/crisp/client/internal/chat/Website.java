/*
 * Gson-mapped link attachment with a URL, a title and an optional preview. It exposes the preview
 * image, tells whether the link points to a known video host, and hands the URL to UrlOpener to
 * open it.
 */
package im.crisp.client.internal.chat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.browser.UrlOpener;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Describe a website link.
 */
public final class Website {

    @SerializedName("website")
    private String website;

    @SerializedName("url")
    private URL url;

    @SerializedName("title")
    private String title;

    @Nullable
    @SerializedName("preview")
    private Preview preview;

    /**
     * Only exact host matches count, compared after lowercasing, so a host such as m.youtube.com
     * is not treated as video.
     */
    private final static List<String> videoHosts = Arrays.asList("youtube.com", "www.youtube.com", "dailymotion.com", "www.dailymotion.com");

    private Website(@NonNull URL url, @NonNull String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * Describe a previewable media about the website URL.
     */
    private static final class Preview {

        @SerializedName("image")
        private URL image;

        @SerializedName("embed")
        @Nullable
        private URL embed;

        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

    }

    public String getTitle() {
        return title;
    }

    /**
     * A preview without an image counts as no preview, so getImageUrl returns null for it.
     */
    public boolean hasPreview() {
        return ((preview != null) && (preview.image != null));
    }

    @Nullable
    public URL getImageUrl() {
        return (hasPreview()) ? preview.image : null;
    }

    public boolean isVideo() {
        String host = url.getHost();
        return videoHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Open the website URL.
     *
     * @param context Context used to open the URL.
     */
    public void openUrl(@NonNull Context context) {
        // Nothing opens when url is null.
        if (url == null) {
            return;
        }

        // toExternalForm yields the full string form of the URL, scheme included.
        UrlOpener.open(context, url.toExternalForm());
    }

}
