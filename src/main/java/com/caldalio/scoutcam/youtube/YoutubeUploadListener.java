/*
 * Callbacks through which an upload reports start, progress, success and each kind of failure, all
 * invoked from the upload's worker thread.
 */
package com.caldalio.scoutcam.youtube;

import android.content.Intent;

public interface YoutubeUploadListener {
    void onAuthFail();

    void onNoGooglePlayService();

    void onNoYoutubeChanel();

    void onUploadNotStart();

    void onUnknownException(Exception e);

    void onUploadFinished(String url);

    void onYoutubeRequestAccess(Intent intent);

    void onUploadStart();

    void onProgressChanged(double progress);
}
