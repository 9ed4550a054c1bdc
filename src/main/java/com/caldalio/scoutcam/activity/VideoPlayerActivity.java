/*
 * Plays one saved video, looked up by the int id in the launching intent. onCreate loads the Video
 * record through DBTools, sets its thumbnail as the video view's background and sets the edited
 * file as the view's source. A MediaController subclass whose hide does nothing is attached to the
 * view and shown once the player is prepared. A back key through that controller closes the
 * screen. When playback starts, the thumbnail background is cleared after 50 ms.
 */
package com.caldalio.scoutcam.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.db.DBTools;
import com.caldalio.scoutcam.db.Video;
import com.caldalio.scoutcam.videoedit.PictureHandler;
import com.caldalio.scoutcam.view.ExtendedVideoView;

import java.io.File;

/**
 * Plays a saved video's edited file. If the player reports an error, it hands that file to an
 * external player and closes.
 */
public class VideoPlayerActivity extends BaseActivity implements
    View.OnTouchListener, MediaPlayer.OnPreparedListener, ExtendedVideoView.PlayPauseListener,
    MediaPlayer.OnErrorListener {

  /**
   * Intent extra key for the video row id; a missing extra yields -1, which is passed to
   * DBTools.getVideoById unchanged.
   */
  public static final String EXTRA_VIDEO_ID = "video_id";
  private ExtendedVideoView videoView;
  private ImageView previewImage;
  private PictureHandler pictureHandler;
  private ImageButton pauseButton;
  private Video mVideo;
  private PlayerController mediaController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_player_activity);
    pictureHandler = new PictureHandler();
    initViews();

    int videoID = getIntent().getIntExtra(EXTRA_VIDEO_ID, -1);
    mVideo = DBTools.getVideoById(videoID, getContentResolver());
    setPreviewImage(mVideo.getThumbnailPath());
    playVideo(mVideo.getEditedVideo());
  }

  private void initViews() {
    // INVISIBLE rather than GONE, so the library button is not shown but still takes its layout
    // space.
    findViewById(R.id.video_player_lib_button).setVisibility(View.INVISIBLE);

    videoView = (ExtendedVideoView) findViewById(R.id.videoview);

    previewImage = (ImageView) findViewById(R.id.video_preview_image);
    // The controller drives videoView and is attached to it, so its play and pause controls act on
    // this view.
    mediaController = new PlayerController(this);
    mediaController.setAnchorView(videoView);
    mediaController.setMediaPlayer(videoView);
    videoView.setMediaController(mediaController);
    videoView.setOnPreparedListener(this);
    videoView.setPlayPauseListener(this);
    videoView.setOnErrorListener(this);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
     // PlayerController.hide is empty, so the controls shown here stay up for the rest of
     // playback.
     mediaController.show();
  }

  @Override
  public void onVideoPlay() {
    hidePreviewImage();
  }

  @Override
  public void onVideoPause() {
  }

  private void playVideo(String path) {
    videoView.setVideoPath(path);
  }

  /**
   * The drawable is decoded from the file at path. Always returns true.
   */
  private boolean setPreviewImage(String path) {
     BitmapDrawable preview = new BitmapDrawable(getResources(), path);

     videoView.setBackgroundDrawable(preview);
    return true;
  }

  private void hidePreviewImage() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Clearing the background drawable uncovers the video, 50 ms after onVideoPlay.
        videoView.setBackgroundDrawable(null);
      }
    }, 50);
  }

  @Override
  protected boolean isRecordMenuAvailable() {
    return false;
  }

  class PlayerController extends MediaController {

    public PlayerController(Context context) {
      super(context);
    }

    // keeps the controls visible all the time
    @Override
    public void hide() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      // Back finishes the activity, but the event still goes on to the default controller handling
      // below.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        finish();
      }
      return super.dispatchKeyEvent(event);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    Log.e("VideoPlayerActivity", "Touch!!!!");
    // Any touch reported to this listener closes the player and consumes the event.
    finish();
    return true;
  }  

  /**
   * Returning true marks the error as handled, so the player does not go on to report completion.
   * The external player gets the same edited video.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {

    Intent viewMediaIntent = new Intent();
    viewMediaIntent.setAction(Intent.ACTION_VIEW);
    File file = new File(mVideo.getEditedVideo());
    viewMediaIntent.setDataAndType(Uri.fromFile(file), "video/*");
    // The external player starts in a new task. This activity finishes either way, whether or not
    // a player was found.
    viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    try {
      startActivity(viewMediaIntent);
    } catch (ActivityNotFoundException anf) {
      Toast.makeText(this, R.string.error_playing_video, Toast.LENGTH_LONG)
          .show();
    }

    finish();
    return true;
  }

}
