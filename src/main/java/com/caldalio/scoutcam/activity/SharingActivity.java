/*
 * Lets the user share one stored video by mail, SMS, Facebook, Twitter or YouTube. Every route
 * first makes sure the video has a YouTube link. shareYoutube reuses a stored youtube_url.
 * Otherwise it starts account picking, authorization and upload, and the frames are merged with
 * FFmpeg first when there is no edited file. The upload listener saves the returned URL in the
 * video table and calls shareLink, which chooses the channel by sharingType. Facebook and Twitter
 * sign in first, through a login listener or a login activity, and then rejoin the same route.
 */
package com.caldalio.scoutcam.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.db.DBTools;
import com.caldalio.scoutcam.db.DbContentDescriptor;
import com.caldalio.scoutcam.db.DbContentDescriptor.VideoInfoTable;
import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.social.TwitterLoginWebActivity;
import com.caldalio.scoutcam.social.TwitterUtils;
import com.caldalio.scoutcam.utils.Constants;
import com.caldalio.scoutcam.utils.FileManager;
import com.caldalio.scoutcam.videotool.FfmpegWrapper;
import com.caldalio.scoutcam.youtube.YoutubeShareHelper;
import com.caldalio.scoutcam.youtube.YoutubeUploadListener;
import com.velvivex.SocialFactory;
import com.velvivex.SocialObject;
import com.velvivex.exceptions.SocialError;
import com.velvivex.facebook.FacebookManager;
import com.velvivex.listeners.OnLoginListener;
import com.velvivex.listeners.OnPostListener;
import com.velvivex.listeners.OnSessionEventsListener;
import com.velvivex.listeners.OnSocialServiceListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import twitter4j.AsyncTwitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

public class SharingActivity extends BaseActivity implements View.OnClickListener, OnSocialServiceListener{

	private static final String TAG = SharingActivity.class.getSimpleName();
	/**
	 * Request codes that onActivityResult tells apart; each must stay distinct.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 2;
	static final int REQUEST_AUTHORIZATION = 1;
	final static int REQUEST_TWITTER_LOGIN = 3;

	/**
	 * The permission the Facebook manager asks for when it logs in, needed to post on the wall.
	 */
	private static final String[] POST_WALL_PERMISSIONS =
        {"publish_stream"};

	/**
	 * The extra carries an int id, read with getInt.
	 */
	public static final String EXTRA_VIDEO_ID = "extra_video_path";
	private static final int NO_VIDEO_ID = -1;

	/**
	 * Static, so it is shared by all instances and keeps its last value when a new launch carries
	 * no EXTRA_VIDEO_ID.
	 */
	private static int videoId = NO_VIDEO_ID;
    /**
     * View id of the chosen share button. shareLink compares it against the button ids to pick the
     * channel.
     */
    private int sharingType;

	private Video video;

	private ProgressDialog mProgress;
    private AsyncTwitter twitter;

	private FacebookManager facebookManager;
	private YoutubeShareHelper youtubeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("APP_ID", Constants.FACEBOOK_APP_ID);

        facebookManager = (FacebookManager)SocialFactory.getInstance().getSocial(SocialFactory.SOCIAL_FACEBOOK, params);
        facebookManager.setPermissions(POST_WALL_PERMISSIONS);
        facebookManager.registerServiceListener(this);
        facebookManager.registerSessionListener(new OnSessionEventsListener() {
            @Override
            public void onSessionRestored() {
                Log.e(TAG, "FB: onSessionRestored");
            }

            @Override
            public void onSessionNotRestored() {
                Log.e(TAG, "FB: onSessionNotRestored");
            }
        });
        facebookManager.restoreSession();
        // One login listener for the screen. A sign-in started by shareFB re-enters it, which then
        // takes the logged-in branch.
        facebookManager.registerLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess() {
                Log.e(TAG, "FB Login success: ");
                shareFB();
            }

            @Override
            public void onLoginDialogOpen() {

            }

            @Override
            public void onLoginDialogCancel() {

            }

            @Override
            public void onLoginFail(SocialError error) {
                Log.e(TAG, "FB Login ERROR: "+error.getDescription());
            }

            @Override
            public void onNotLogged() {

            }
        });

		setContentView(R.layout.sharing_activity);
		addViewListeners();
		final Bundle bundle = getIntent().getExtras();
		// Without the extra, videoId keeps its current value, which may still be NO_VIDEO_ID.
		if (bundle != null && bundle.containsKey(EXTRA_VIDEO_ID)) {
			videoId = bundle.getInt(EXTRA_VIDEO_ID);
		}
		// May be null when no row matches; shareYoutube checks for that before any upload.
		video = DBTools.getVideoById(videoId, getContentResolver());

        youtubeHelper = new YoutubeShareHelper(this);
    }

	@Override
	public void onClick(View v) {
		sharingType = v.getId();
		// Mail, SMS and YouTube all fall through to shareYoutube, because each needs the YouTube
		// link first.
		if (R.id.share_cancel_button == sharingType) {
			finish();
		} else if (R.id.share_tweet_button == sharingType) {
			shareTwitter();
		} else if (R.id.share_fb_button == sharingType) {
			shareFB();
		} else {
			shareYoutube();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the loaded Video to the framework so it can be kept across a configuration change.
		return video;
	}

	private void shareTwitter() {
		// The login result comes back in onActivityResult under REQUEST_TWITTER_LOGIN.
		Intent login = new Intent(this, TwitterLoginWebActivity.class);
		startActivityForResult(login, REQUEST_TWITTER_LOGIN);
	}

	private void shareFB() {
		Log.e(TAG, "Share facebook. Logined: " + facebookManager.isLogged());
        if(facebookManager.isLogged()){
			// Set again because this method also runs from onLoginSuccess, after the click that
			// set it.
			sharingType = R.id.share_fb_button;
            shareYoutube();
		} else {
            facebookManager.login();
        }
	}

	private void shareYoutube() {
		Log.e(TAG, "Share youtube");
		// With no id nothing happens; no message is shown.
		if (videoId != NO_VIDEO_ID) {
			Log.e(TAG, "id available");
			ContentResolver contentResolver = getContentResolver();
			// The row matches only when youtube_url is not null, so any result means the video has
			// already been uploaded.
			Cursor cursor = contentResolver.query(DbContentDescriptor
					.getTableURI(VideoInfoTable.TABLE_NAME), null,
					"_id=? and youtube_url is not null",
					new String[] { Integer.toString(videoId) }, null);
			if (cursor.moveToFirst()) {
				// link available, just share it
				Log.e(TAG, "video was already loaded");
				final String link = cursor.getString(cursor
						.getColumnIndex(VideoInfoTable.Cols.YOUTUBE_URL));
				shareLink(link);
			} else if (video != null) {
				Log.e(TAG, "video was not loaded yet");
                // The flow continues in onActivityResult under REQUEST_ACCOUNT_PICKER.
                youtubeHelper.choseAccount(this, REQUEST_ACCOUNT_PICKER);
			} else{
				Toast.makeText(this, getString(R.string.error_video_is_na),
						Toast.LENGTH_LONG).show();
			}
			cursor.close();
		}
	}

	private void tweet(String link){
        // Each tweet adds another Listener to the same client. It only prints exceptions.
        twitter.addListener(new Listener());
        // AsyncTwitter sends the update in the background, and this method does not wait for the
        // result.
        twitter.updateStatus(link);
	}

	private void addViewListeners() {
		findViewById(R.id.share_mail_button).setOnClickListener(this);
		findViewById(R.id.share_sms_button).setOnClickListener(this);
		findViewById(R.id.share_fb_button).setOnClickListener(this);
		findViewById(R.id.share_youtube_button).setOnClickListener(this);
		findViewById(R.id.share_tweet_button).setOnClickListener(this);
		findViewById(R.id.share_cancel_button).setOnClickListener(this);
	}

	/**
	 * Sends as text/html and converts the HTML body with Html.fromHtml. A null subject or text
	 * leaves that extra out. A chooser lets the user pick the mail app.
	 */
	private void sendEmail(String[] emails, String subj, String text) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		if (subj != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
		}
		if (text != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(text));
		}
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.share_email_fail, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * The "sms:" URI has no number, so the user picks the recipient. The text goes in the sms_body
	 * extra. A missing SMS app shows a toast.
	 */
	private void sendSms(String smsText) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", smsText);
		sendIntent.setData(Uri.parse("sms:"));
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "No SMS app is installed.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // The Facebook manager sees every result first, so it can complete its own login flow; the
        // request codes below are then handled here.
        facebookManager.processResult(requestCode, resultCode, data);
		switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Once access is granted, the upload is retried from the start.
                    uploadToYoutube();
                } else {
                    // The upload's dialog goes; a picked account shows it again.
                    hideProgress();
                    youtubeHelper.choseAccount(this, REQUEST_ACCOUNT_PICKER);
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // If the picker is cancelled or returns no name, nothing else happens. No progress
                // dialog is showing yet at this point.
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        youtubeHelper.updateAccountName(accountName, this);
                        uploadToYoutube();
                    }
                }
                break;
            case REQUEST_TWITTER_LOGIN:
                if (Activity.RESULT_OK == resultCode) {
                    // The client is built from the login result. shareYoutube then obtains the
                    // link, and shareLink tweets it.
                    twitter = TwitterUtils.getTwitter(data);
					sharingType = R.id.share_tweet_button;
                    shareYoutube();
                } else {
                    Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
                }
                break;
        }
	}

	private void uploadToYoutube() {
		Log.e(TAG, "Upploading to youtube!");
		// The dialog shows before either branch. When ConvertThread calls back into this method,
		// showProgress skips a dialog that is already showing.
		showProgress();

		// A null edited path means the frames have not yet been merged into a video file.
		if (video.getEditedVideo() == null) {
			Log.w(TAG, "Can't uppload, need to convert!");
			new ConvertThread().start();
		} else {
            // Uploads with the stored title and comment and an empty tag list. Progress and
            // results go to YoutubeStatusListener.
            youtubeHelper.upload(new File(video.getEditedVideo()), new YoutubeStatusListener(), video.getTitle(), video.getComment(), new ArrayList<String>());
		}
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void showToast(String string) {
		Log.e(TAG, "Facebook helper: " + string);
	}

    /**
     * Receives the upload callbacks. UI work is wrapped in runOnUiThread, and hideProgress posts
     * itself, so each callback works whichever thread calls it.
     */
    private class YoutubeStatusListener implements YoutubeUploadListener{

        private ProgressDialog progressDialog;

        @Override
        public void onUploadStart() {
            Log.i(TAG, "Upload started");
        }

        @Override
        public void onUploadNotStart() {
            Log.i(TAG, "Upload not started");
            hideProgress();
        }

        @Override
        public void onUploadFinished(final String url) {
            Log.e(TAG, "Uploading finished : " + url);
            hideProgress();
            // A null or empty URL just ends with the dialog hidden; nothing is saved or shared.
            if (url != null && url.length() != 0) {
                ContentValues cv = new ContentValues();
                cv.put(VideoInfoTable.Cols.YOUTUBE_URL, url);
                // Storing the URL lets later shares of this video match the youtube_url query and
                // skip the upload.
                getContentResolver().update(DbContentDescriptor
                                .getTableURI(VideoInfoTable.TABLE_NAME),
                        cv, VideoInfoTable.Cols.ID + "=?", new String[] { Integer
                                .toString(videoId) });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareLink(url);
                    }
                });
            }
        }

        @Override
        public void onProgressChanged(double progress) {
            Log.i(TAG, "progress: " + progress);
        }

        @Override
        public void onYoutubeRequestAccess(Intent intent) {
            // The authorization screen returns through onActivityResult under
            // REQUEST_AUTHORIZATION.
            youtubeHelper.requestAccess(SharingActivity.this, intent, REQUEST_AUTHORIZATION);
        }

        @Override
        public void onNoGooglePlayService() {
            hideProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SharingActivity.this, "Google play services is unavailable on this device", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onAuthFail() {
            hideProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SharingActivity.this, "Auth failed", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onNoYoutubeChanel() {
            hideProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SharingActivity.this, "The user have not youtube channel, please pick another one", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onUnknownException(Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SharingActivity.this, "Something went wrong, try again later", Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            });
        }
    }

	private void shareLink(String link) {
		// sharingType comes from onClick, or is reset by shareFB and the Twitter login result.
		if (sharingType == R.id.share_mail_button) {
			// The link is passed three times, filling three placeholders in the share_email_text
			// format.
			final String msg = getString(R.string.share_email_text, link, link,
					link);
			// The recipient list is empty, so the user fills it in inside the mail app.
			sendEmail(new String[] {}, getString(R.string.share_email_title),
					msg);
		} else if (sharingType == R.id.share_sms_button) {
			final String smsText = getString(R.string.share_sms_text, link);
			sendSms(smsText);
		} else if (sharingType == R.id.share_fb_button) {
			postToFacebook(link);
		} else if (sharingType == R.id.share_youtube_button) {
            // For YouTube the upload or existing link is itself the share, so only a confirmation
            // is shown.
            successMessage();
        }else if(sharingType == R.id.share_tweet_button){
			tweet(link);
			// The dialog appears right after the tweet is started, not when it completes.
			showMessage(R.string.share_twitter_title, R.string.share_twitter_text);
		}
	}

    private void successMessage() {
        Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
    }

    private void postToFacebook(final String link){
        // The post is made in doInBackground. success starts false, so the toast shows
        // post_success only when onPostSuccess set the flag before onPostExecute ran.
        new AsyncTask(){

            boolean success;

            @Override
            protected Object doInBackground(Object... params) {
                SocialObject request = new SocialObject();
                request.putFieldValue("message", getString(R.string.share_facebook_caption, video.getTitle(), link));
                // A new post listener is registered for each post.
                facebookManager.registerPostListener(new OnPostListener() {
                    @Override
                    public void onPostSuccess() {
                        Log.e(TAG, "Post success");
                        success = true;
                    }

                    @Override
                    public void onPostFail(SocialError error) {
                        success = false;
                    }
                });
                facebookManager.post(request);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                Toast.makeText(SharingActivity.this, success ? R.string.post_success : R.string.post_fail, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

	@Override
	protected boolean isRecordMenuAvailable() {
		// This screen has no record panel, so setContentView sets its layout directly.
		return false;
	}

    /**
     * Returns to the UI thread before uploading.
     */
    private class ConvertThread extends Thread{
        @Override
        public void run(){
            FfmpegWrapper ffmpegWrapper = new FfmpegWrapper();
            // Temporary output in the app temp dir, named after the video title with an .avi
            // extension.
            final File temp = new File(FileManager.getTempDir(), video.getTitle() + ".avi");
            // The frame rate is passed as a string, and frames are read from the video's stored
            // file path.
            ffmpegWrapper.mergeImagesToVideo(String.valueOf(video.getFps()), new File(video.getFilePath()), temp, null);
            // Setting the edited path makes the re-entered uploadToYoutube take the upload branch
            // instead of converting again.
            video.setEditedVideo(temp.getAbsolutePath());
            video.setType(VideoInfoTable.ANALYZED_TYPE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadToYoutube();
                }
            });
        }
    }

	/**
	 * Posted to the UI thread, so callers on any thread can show the dialog.
	 */
	private void showMessage(final int title, final int message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SharingActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        });
	}

	private void showProgress() {
		// The check runs on the calling thread, while the dialog itself is created and shown on
		// the UI thread.
		if (mProgress == null || !mProgress.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgress = new ProgressDialog(SharingActivity.this);
					mProgress.setMessage(getString(R.string.please_wait_dlg));
					// Not cancelable, so only hideProgress removes it.
					mProgress.setCancelable(false);
					mProgress.show();
				}
			});
		}
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After the first call clears mProgress, later calls do nothing.
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});
	}

    /**
     * Only prints Twitter errors; a successful status update is not reported.
     */
    class Listener extends TwitterAdapter {
        @Override
        public void onException(TwitterException te, TwitterMethod method) {
            super.onException(te, method);
			te.printStackTrace();
        }
    }
}
