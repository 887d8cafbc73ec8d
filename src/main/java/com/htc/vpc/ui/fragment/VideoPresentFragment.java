/*
 * Plays one video in a VideoView with a custom media controller. Playback starts only while the
 * screen is considered on and the host has marked the fragment focused. A receiver registered on
 * the application context in onCreate tracks screen-off and user-present, pauses on screen-off,
 * and is unregistered in onDestroy. setFocused gates playback and pauses when focus is lost, and
 * the focus flag survives recreation. Playback loops on completion unless an error was reported,
 * in which case completion finishes the activity.
 */
package com.htc.vpc.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.htc.vpc.R;
import com.htc.vpc.ui.widget.CustomMediaController;

public class VideoPresentFragment extends Fragment {

    private static final String FOCUSED_KEY = "Focused";
    private final static String ARG_VIDEO_URI = "param1";

    /**
     * Read from the fragment arguments in onCreate.
     */
    private Uri mVideoUri;
    private Uri mShotUri;

    private VideoView mVideoView;
    /**
     * Set by the error listener and checked on completion, where it decides between looping and
     * finishing.
     */
    private boolean mError;
    /**
     * Starts from PowerManager's current state, then follows the screen broadcasts.
     */
    private boolean mScreenOn;
    private boolean mFocused = false;
    private ProgressBar mProgressBar;

    public VideoPresentFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the video Uri in the arguments so it is still available when the system recreates the
     * fragment.
     */
    public static VideoPresentFragment newInstance(Uri uri, Uri control) {
        VideoPresentFragment fragment = new VideoPresentFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVideoUri = getArguments().getParcelable(ARG_VIDEO_URI);
        }

        IntentFilter screenIntent = new IntentFilter();
        screenIntent.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntent.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the application context, so it must be unregistered in onDestroy with that
        // same context or it outlives the fragment.
        getContext().getApplicationContext().registerReceiver(mScreenReceiver, screenIntent);

        PowerManager pw = (PowerManager) getContext().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Needed because the receiver only reports changes, not the state at registration.
        mScreenOn = pw.isScreenOn();
        if (savedInstanceState != null) {
            mFocused = savedInstanceState.getBoolean(FOCUSED_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_present, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);

        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        mVideoView.setVideoURI(mVideoUri);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBar.setVisibility(View.GONE);
                // If preparation finishes before focus arrives, playback waits; setFocused(true)
                // alone does not start it.
                if (mScreenOn && mFocused) {
                    mVideoView.start();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mError) {
                    getActivity().finish();
                } else {
                    // Restarting here makes the video loop while the screen is on and the fragment
                    // is focused.
                    if (mScreenOn && mFocused) {
                        mVideoView.start();
                    }
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mError = true;
                mProgressBar.setVisibility(View.GONE);
                // Returning false leaves VideoView's default error handling in place.
                return false;
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The spinner follows buffering: shown when buffering starts, hidden when it ends.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mProgressBar.setVisibility(View.GONE);
                }
                return false;
            }
        });

        CustomMediaController controller = (CustomMediaController) view.findViewById(R.id.custom_media_controller);
        mVideoView.setMediaController(controller);
    }

    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_USER_PRESENT marks the screen as on, so the device must be unlocked, not
            // just lit. Becoming present does not resume playback by itself.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mScreenOn = true;
            } else {
                mScreenOn = false;
                if (mVideoView != null) {
                    mVideoView.pause();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().getApplicationContext().unregisterReceiver(mScreenReceiver);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FOCUSED_KEY, mFocused);
    }

    /**
     * Losing focus pauses at once; gaining focus only allows the next prepare or completion
     * callback to start playback.
     */
    public void setFocused(boolean focus) {
        if (focus == true) {
            mFocused = true;
        } else {
            mFocused = false;
            if (mVideoView != null) {
                mVideoView.pause();
            }
        }
    }
}
