/*
 * Looks up an artist's image URL on Last.fm. Both public methods pass an ordered list of image
 * sizes to one lookup, which builds an artist.getinfo GET request from the stored base URL and
 * key. The lookup reads the whole JSON reply through read and returns the first listed size that
 * has a non-empty URL. Every failure path ends in null, and the connection is disconnected
 * whenever it was opened.
 */
package com.telrilio.mymediapro.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telrilio.mymediapro.app.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Artist images from the Last.fm web API (method artist.getinfo). The service address and the API
 * key are the default-preference strings "lastfm_base_url" and "lastfm_api_key"; with no key no
 * request is made. Both calls block, so callers run them off the UI thread. Null means no image.
 */
public class LastFMApi {
    public static final String PREF_BASE_URL = "lastfm_base_url";
    public static final String PREF_API_KEY = "lastfm_api_key";
    /**
     * Used only while the base-URL preference is unset. The query string is appended to the base
     * directly, so any stored base must be a complete endpoint that can take a "?" query.
     */
    private static final String DEFAULT_BASE_URL = "http://ws.audioscrobbler.com/2.0/";
    /**
     * Set separately as the connect timeout and the read timeout, so a slow reply can take longer
     * than 5 s in total.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Prefers "large" and falls back to "medium" when the artist has no large image.
     */
    public static String getSmallCoverUrlArtist(String artist) {
        return getArtistImageUrl(artist, "large", "medium");
    }

    public static String getBigCoverUrlArtist(String artist) {
        return getArtistImageUrl(artist, "mega", "extralarge");
    }

    /**
     * The URL of the first size asked for that the artist has, else null (also on any failure).
     */
    private static String getArtistImageUrl(String artist, String... sizes) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance());
        final String key = pref.getString(PREF_API_KEY, "");
        // Checked before any network work, so a missing key or an empty artist costs no request.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(artist)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // Both artist and key are URL-encoded, so an artist such as "AC/DC" is sent as AC%2FDC
            // and cannot break the query.
            final String url = pref.getString(PREF_BASE_URL, DEFAULT_BASE_URL)
                    + "?method=artist.getinfo&format=json&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&api_key=" + URLEncoder.encode(key, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final JSONObject answer = new JSONObject(read(conn.getInputStream()));
            final JSONObject jsonArtist = answer.optJSONObject("artist");
            if (jsonArtist == null) {
                return null;
            }
            final JSONArray images = jsonArtist.optJSONArray("image");
            if (images == null) {
                return null;
            }
            // The outer loop over the requested sizes makes the caller's order win over the
            // array's order. With sizes (mega, extralarge) and an array listing extralarge before
            // mega, mega is returned.
            for (String size : sizes) {
                for (int i = 0; i < images.length(); i++) {
                    final JSONObject image = images.getJSONObject(i);
                    final String imageUrl = image.optString("#text");
                    if (size.equals(image.optString("size")) && !TextUtils.isEmpty(imageUrl)) {
                        return imageUrl;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream is) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            // Copies in 4 KB chunks until the stream ends. The body is decoded as UTF-8 only once,
            // at the end, so a multibyte character split across two chunks still decodes
            // correctly.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed even when reading fails; the caller disconnects the connection afterwards in
            // its own finally.
            is.close();
        }
    }
}
