/*
 * Stacks a SurfaceView and, above it, an ImageView, with a MediaPlayer from setVideoUrl drawing
 * into the surface. setDisplayMode shows or hides a decoded image file over the video. Two flags
 * coordinate the calls: prepared gates querying and controlling the player, and playRequested
 * remembers a start() made before preparation so onPrepared begins playback then. While playing,
 * progressTick reports position and duration every 250 ms and stops itself when playback stops.
 * setVideoUrl must come before playback can begin, and release frees the player.
 */
package com.nordelin.ads.reward;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.AdError;

import java.io.IOException;

/**
 * Plays one video file on a surface with a MediaPlayer, and over it can show a still image (the
 * captured end frame). Progress is reported every 250 ms while the video plays.
 */
public class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * onPrepared, onCompleted and onError follow the MediaPlayer's callbacks, and onAvailable
     * follows surface creation. onPlayUpdate fires on each start that reaches the player,
     * onReplayStart after restart, and onProgress from the tick.
     */
    public interface PlaybackListener {
        void onAvailable();

        void onPlayUpdate();

        void onPrepared();

        void onProgress(int current, int total);

        void onCompleted();

        void onError();

        void onReplayStart();
    }

    private static final int PROGRESS_INTERVAL = 250;

    private final ImageView frameView;
    /**
     * The handler uses the looper of the thread that builds the view, so progress ticks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private PlaybackListener listener;
    private String videoUrl;
    private String localPath;
    private boolean prepared;
    private boolean playRequested;

    /**
     * The tick reposts itself only while the player is playing, so pause, completion or error end
     * the chain; a 10 s video gives about 40 reports.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(player.getCurrentPosition(), player.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        // Both children fill the view; the image is added second, so it draws above the surface,
        // and it starts invisible.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, params);
        frameView = new ImageView(context);
        frameView.setVisibility(View.INVISIBLE);
        addView(frameView, params);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the video at the URL or file path; playback starts at start().
     */
    public void setVideoUrl(String url) {
        // The earlier player and its tick are released first. playRequested is not cleared, so a
        // start() made before this call still plays once the new source is prepared.
        release();
        videoUrl = url;
        prepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) {
                    listener.onPrepared();
                }
                if (playRequested) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
                playRequested = false;
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.logError("MediaPlayer error " + what + "/" + extra);
                handler.removeCallbacks(progressTick);
                if (listener != null) {
                    listener.onError();
                }
                // Returning true marks the error as handled, so the MediaPlayer does not follow it
                // with onCompletion.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.logError(AdError.UNSPECIFIED, e);
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Starts or resumes playback, at once when prepared and else as soon as it is.
     */
    public void start() {
        playRequested = true;
        if (prepared && player != null) {
            player.start();
            // Removing the tick before posting keeps repeated start() calls to a single tick
            // chain.
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
            if (listener != null) {
                listener.onPlayUpdate();
            }
        }
    }

    public void pause() {
        playRequested = false;
        handler.removeCallbacks(progressTick);
        // Before preparation, or when already paused, only the play request is cleared.
        if (prepared && player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Before preparation, a requested start counts as playing.
     */
    public boolean isPlaying() {
        // For example, after start() but before preparation this returns true.
        return prepared && player != null ? player.isPlaying() : playRequested;
    }

    public void seekTo(int position) {
        if (prepared && player != null) {
            // Ignored before preparation; restart then just records the play request, and playback
            // starts from the beginning once prepared.
            player.seekTo(position);
        }
    }

    /**
     * Plays again from the beginning.
     */
    public void restart() {
        seekTo(0);
        start();
        if (listener != null) {
            listener.onReplayStart();
        }
    }

    public void setVolume(float left, float right) {
        if (player != null) {
            // Volume can be set before preparation, as long as a player exists.
            player.setVolume(left, right);
        }
    }

    /**
     * The duration in ms, or -1 while it is unknown.
     */
    public int getDuration() {
        return prepared && player != null ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared && player != null ? player.getCurrentPosition() : 0;
    }

    public void release() {
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
            player = null;
        }
        // playRequested survives release, so a pending play request carries over to the next
        // setVideoUrl.
        prepared = false;
    }

    /**
     * The frame of the video at the current position, or null when it cannot be read.
     */
    public Bitmap captureFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);
            // getFrameAtTime takes microseconds: a position of 3000 ms becomes 3,000,000, and
            // 1000L keeps the product in long arithmetic. Before preparation the position is 0, so
            // the first frame is read.
            return retriever.getFrameAtTime(getCurrentPosition() * 1000L);
        } catch (RuntimeException e) {
            Logger.logError(AdError.UNSPECIFIED, e);
            return null;
        } finally {
            try {
                // release is declared to throw IOException on newer platform levels; any failure
                // here is ignored.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }

    /**
     * The image file that setDisplayMode(View.VISIBLE) shows over the video.
     */
    public void setLocalPath(String path) {
        localPath = path;
    }

    /**
     * VISIBLE shows the image at the local path over the video; any other mode hides it.
     */
    public void setDisplayMode(int mode) {
        if (mode == View.VISIBLE && localPath != null) {
            // The file is decoded again on each call; if it cannot be decoded, decodeFile returns
            // null and the image view shows nothing.
            frameView.setImageBitmap(BitmapFactory.decodeFile(localPath));
            frameView.setVisibility(View.VISIBLE);
        } else {
            frameView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // The surface is attached to whichever player exists when it is created.
            player.setDisplay(holder);
        }
        if (listener != null) {
            listener.onAvailable();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaching keeps the player from drawing to a surface that no longer exists.
            player.setDisplay(null);
        }
    }
}
