/*
 * Uploads a local video file to YouTube on a background thread and reports progress and outcome
 * through a YoutubeUploadListener. The constructor builds an OAuth2 credential for the upload
 * scope, restores the account name saved in the activity's preferences and builds the YouTube
 * client around that credential. choseAccount starts the account picker, and updateAccountName
 * puts the picked name on the credential and saves it for the next constructor. Each call to
 * upload starts a new thread running UploadThread, which sends the metadata and streams the file
 * as a resumable upload. Listener callbacks arrive on that worker thread, and requestAccess lets
 * the authorization intent from onYoutubeRequestAccess be launched on the UI thread.
 */
package com.caldalio.scoutcam.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class YoutubeShareHelper {

    /**
     * Key for the account name in the activity's own preferences; the constructor reads it and
     * updateAccountName writes it.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String APP_NAME = "Example App/1.0";
    private static final String VIDEO_FILE_FORMAT = "video/*";

    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    YouTube service;
    /**
     * The YouTube client is built around this same object, so updateAccountName changes the
     * account without rebuilding service.
     */
    GoogleAccountCredential credential;

    public YoutubeShareHelper(Activity activity) {
        credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton("https://www.googleapis.com/auth/youtube.upload"));
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        // Null when nothing has been saved yet, which leaves the credential with no selected
        // account.
        credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
        service = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(APP_NAME).build();
    }

    /**
     * Returns at once; the result comes only through the listener, and concurrent calls run
     * separate threads that share service and credential.
     */
    public void upload(File file, YoutubeUploadListener listener, String title, String description, List<String> tags) {
        Thread th = new Thread(new UploadThread(file, listener, title, description, tags));
        th.start();
    }

    /**
     * Posting to the UI thread lets this be called straight from the upload thread, where
     * onYoutubeRequestAccess hands over the intent.
     */
    public void requestAccess(final Activity activity, final Intent intent, final int requestCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * The chosen account comes back in the activity's onActivityResult under requestCode.
     */
    public void choseAccount(Activity activity, int requestCode) {
        activity.startActivityForResult(credential.newChooseAccountIntent(), requestCode);
    }

    /**
     * Sets the account for the next request and persists it; commit writes synchronously on the
     * calling thread.
     */
    public void updateAccountName(String accountName, Activity act) {
        credential.setSelectedAccountName(accountName);
        SharedPreferences settings = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_ACCOUNT_NAME, accountName);
        editor.commit();
    }

    /**
     * Holds one upload's file, listener and metadata for run on the worker thread.
     */
    private class UploadThread implements Runnable {
        private File fileToUpload;
        private YoutubeUploadListener listener;
        private String title;
        private String description;
        private List<String> tags;

        private UploadThread(File file, YoutubeUploadListener listener, String title, String description, List<String> tags) {
            fileToUpload = file;
            this.listener = listener;
            this.title = title;
            this.description = description;
            this.tags = tags;
        }

        @Override
        public void run() {
            Video videoObjectDefiningMetadata = new Video();
            com.google.api.services.youtube.model.VideoStatus status = new com.google.api.services.youtube.model.VideoStatus();
            // Every upload is published as public; title, description and tags come from the
            // caller unchanged.
            status.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(status);

            com.google.api.services.youtube.model.VideoSnippet snippet = new com.google.api.services.youtube.model.VideoSnippet();
            snippet.setTitle(title);
            snippet.setDescription(description);
            snippet.setTags(tags);
            videoObjectDefiningMetadata.setSnippet(snippet);
            InputStreamContent mediaContent = null;
            try {
                mediaContent =
                        new InputStreamContent(VIDEO_FILE_FORMAT,
                                new BufferedInputStream(new FileInputStream(fileToUpload)));
                // Giving the total length lets the uploader report progress as a fraction of the
                // file.
                mediaContent.setLength(fileToUpload.length());
                // The part string asks for snippet, statistics and status in the response, though
                // only the id is read below.
                YouTube.Videos.Insert videoInsert = service.videos()
                        .insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
                // False selects a resumable upload, which is what produces the INITIATION_STARTED
                // and MEDIA_IN_PROGRESS states below.
                uploader.setDirectUploadEnabled(false);

                MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        // Other states, such as the completion ones, are ignored; getProgress runs
                        // from 0.0 to 1.0, e.g. 0.25 after a quarter of the bytes.
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                listener.onUploadStart();
                                break;
                            case MEDIA_IN_PROGRESS:
                                listener.onProgressChanged(uploader.getProgress());
                                break;
                            case NOT_STARTED:
                                listener.onUploadNotStart();
                                break;
                            default:
                                break;
                        }
                    }
                };
                uploader.setProgressListener(progressListener);

                try {
                    Video returnedVideo = videoInsert.execute();
                    listener.onUploadFinished("http://www.youtube.com/watch?v=" + returnedVideo.getId());
                } catch (GooglePlayServicesAvailabilityIOException e) {
                    throw e;
                } catch (UserRecoverableAuthIOException e) {
                    // The upload is not retried; the listener gets the consent intent and must
                    // start a new upload after access is granted.
                    listener.onYoutubeRequestAccess(e.getIntent());
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                listener.onNoGooglePlayService();
            } catch (Exception e) {
                e.printStackTrace();
                // An HTTP 401 maps to onAuthFail and an HTTP 403 maps to onNoYoutubeChanel. Any
                // other exception, JSON error response or not, goes to onUnknownException.
                if (e instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException resultException = (GoogleJsonResponseException) e;
                    GoogleJsonError error = resultException.getDetails();
                    if (error != null && 401 == error.getCode()) {
                        listener.onAuthFail();
                    } else if (error != null && 403 == error.getCode()) {
                        listener.onNoYoutubeChanel();
                    } else {
                        listener.onUnknownException(e);
                    }
                } else {
                    listener.onUnknownException(e);
                }
            } finally {
                // Null when opening the file threw, for example for a missing file, which has
                // already gone to onUnknownException; an error while closing is ignored.
                if (mediaContent != null) {
                    try {
                        mediaContent.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
