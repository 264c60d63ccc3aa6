/*
 * Talks to a REST server rooted at baseUrl: it posts a language-tagged query for the video list,
 * reads the user's info as JSON, and streams a profile picture, teasers and thumbnails into files.
 * Each method opens its own HttpURLConnection, applies TrackingController.ApiClient headers and
 * ConnectionConfigurator settings, sends the stored tag name as the user_id header, and
 * disconnects in finally. Failures never reach the caller as exceptions; they become an empty
 * list, null, false or a plain return. The constructor opens a VidemicDatabase that fetchVideos
 * writes to and close() releases, so close the client once its calls are finished.
 */
package app.rest;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.LanguageMapper;
import app.net.ConnectionConfigurator;
import org.apache.commons.io.FileUtils;
import app.tracking.TrackingController;
import app.videos.Video;

/**
 * Downloader for videos, profile pictures, etc. from the server REST API.
 */
public final class ServerClient implements Closeable {
    /**
     * Opened by the constructor, written by fetchVideos and released only by close().
     */
    public final VidemicDatabase database;
    public final URL baseUrl;
    /**
     * Read once at construction, so a later change of the tag name in AppPrefs is not seen by this
     * instance.
     */
    public final String userId;
    public final Context context;

    public ServerClient(final Context context, final URL baseUrl) {
        this.database = new VidemicDatabase(context);
        this.context = context;
        this.baseUrl = baseUrl;
        PreferenceManager.getDefaultSharedPreferences(context);
        this.userId = AppPrefs.INSTANCE.getTagName();
    }

    /**
     * POSTs the JSON body {"matchfield":"interpret","language":<code>} to baseUrl + "/videos/",
     * stores the raw reply in the appliance cache under venueFingerprint, then parses it with
     * source 2. Any non-200 status, IOException or JSONException leaves the empty list created
     * below as the result.
     */
    public final ArrayList<Video> fetchVideos(final String venueFingerprint) {
        ArrayList<Video> remoteVideos = new ArrayList<Video>();
        HttpURLConnection connection = null;
        try {
            URL remoteURL = new URL(baseUrl + "/videos/");
            connection = (HttpURLConnection) remoteURL.openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, context);
            ConnectionConfigurator.configure(connection, context);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("user_id", this.userId);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Write POST params
            final JSONObject params = new JSONObject();
            String interpret = "interpret";
            String lang = LanguageMapper.getLanguageCode();
            params.put("matchfield", interpret);
            params.put("language", lang);

            // Getting the output stream opens the connection, so every request property and
            // timeout has to be set before this line.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(params.toString());
            writer.flush();
            writer.close();
            connection.getOutputStream().close();

            // Reading the status completes the request; a non-200 code is thrown and then caught
            // below, so the caller sees only an empty list.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseBody = TrackingController.ApiClient.readResponseBody(connection);
                throw new IOException(connection.getResponseMessage());
            }
            String jsonResponse = TrackingController.ApiClient.readResponseBody(connection);
            // The cache is written before parsing, so the raw JSON is kept even when parseVideos
            // then fails and the method returns an empty list.
            database.updateApplianceCache(venueFingerprint, jsonResponse);
            remoteVideos = TrackingController.ApiClient.parseVideos(jsonResponse, 2/*server*/, database);
        } catch (IOException | JSONException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return remoteVideos;
    }

    /**
     * GETs baseUrl + "/user-info/" and returns the body parsed as a JSONObject. A 403 returns null
     * directly, and other non-200 codes, IO errors and malformed JSON also end in null, so callers
     * cannot tell them apart by the result.
     */
    public final JSONObject fetchUserInfo() {
        HttpURLConnection connection = null;
        try {
            URL remoteURL = new URL(baseUrl + "/user-info/");
            connection = (HttpURLConnection) remoteURL.openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, context);
            ConnectionConfigurator.configure(connection, context);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("user_id", userId);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) return null;
                throw new IOException(connection.getResponseMessage());
            }
            String responseBody = "";
            try (Scanner scanner = new Scanner(connection.getInputStream())) {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token; an empty body yields "", which new JSONObject rejects,
                // giving null.
                responseBody = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            connection.disconnect();
            JSONObject userInfo = new JSONObject(responseBody);
            return userInfo;
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * GETs baseUrl + "/profile-picture/" into imageFile. A 404 returns without touching the file,
     * a failed copy deletes the partly written file, and any other failure returns silently, so
     * callers learn the outcome only by checking the file.
     */
    public final void downloadProfilePicture(final File imageFile) {
        HttpURLConnection connection = null;
        try {
            URL remoteURL = new URL(baseUrl + "/profile-picture/");
            connection = (HttpURLConnection) remoteURL.openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, context);
            ConnectionConfigurator.configure(connection, context);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("user_id", this.userId);
            // Connecting explicitly before the status checks; both getResponseCode calls below
            // read the same response.
            connection.connect();

            if ((connection.getResponseCode()) == HttpURLConnection.HTTP_NOT_FOUND) return;

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage());
            }

            InputStream input = connection.getInputStream();
            int bufferSize = ConnectivityUtils.BUFFER_SIZE;
            try {
                // Commons IO creates missing parent directories, overwrites an existing file and
                // closes the input stream when done.
                FileUtils.copyInputStreamToFile(input, imageFile);
            } catch (IOException e) {
                imageFile.delete();
            }
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * GETs baseUrl + "/teaser/" + fingerprint + "/" + language, e.g. "abc" and "en" give
     * ".../teaser/abc/en", and copies the body into videoFile. Returns true only when the whole
     * body was copied; a 404 or an error before the copy returns false and leaves the file as it
     * was.
     */
    public final boolean downloadTeaser(final File videoFile, final String videoFingerprint) {
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            String lang = LanguageMapper.getLanguageCode();
            URL remoteURL = new URL(baseUrl + "/teaser/" + videoFingerprint + "/" + lang);
            connection = (HttpURLConnection) remoteURL.openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, context);
            ConnectionConfigurator.configure(connection, context);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("user_id", this.userId);
            connection.connect();

            if ((connection.getResponseCode()) == HttpURLConnection.HTTP_NOT_FOUND) return false;

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage());
            }

            InputStream input = connection.getInputStream();
            int bufferSize = ConnectivityUtils.BUFFER_SIZE;
            try {
                FileUtils.copyInputStreamToFile(input, videoFile);
                success = true;
            } catch (IOException e) {
            }
            // success is still false only when the copy threw, so this removes just a partially
            // written file.
            if (!success) videoFile.delete();
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return success;
    }

    /**
     * Same flow as downloadTeaser, but the path is "/thumbnail/" + fingerprint with no language
     * segment.
     */
    public final boolean downloadThumbnail(final File imageFile, final String videoFingerprint) {
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            URL remoteURL = new URL(baseUrl + "/thumbnail/" + videoFingerprint);
            connection = (HttpURLConnection) remoteURL.openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, context);
            ConnectionConfigurator.configure(connection, context);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("user_id", this.userId);
            connection.connect();

            if ((connection.getResponseCode()) == HttpURLConnection.HTTP_NOT_FOUND) return false;

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage());
            }

            InputStream input = connection.getInputStream();
            int bufferSize = ConnectivityUtils.BUFFER_SIZE;
            try {
                FileUtils.copyInputStreamToFile(input, imageFile);
                success = true;
            } catch (IOException e) {
            }
            if (!success) imageFile.delete();
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return success;
    }

    /**
     * Releases the database opened in the constructor; fetchVideos relies on it, so call this
     * after the last fetch.
     */
    @Override
    public final void close()
    {
        this.database.close();
    }
}
