/*
 * Plays one or more media URIs as a looping playlist in an ExoPlayer, with the screen kept on. The
 * title comes from the TITLE extra when given; otherwise it is the last path segment of each item,
 * updated on every item transition through the titleByUri map. onPause stops playback and records
 * whether it was playing, and onResume restarts it only in that case. onDestroy releases the
 * player.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.media3.ui.PlayerView;

import com.garrolix.libs.android.common.R;

import app.util.TextUtils2;

import app.base.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class MediaPlayerActivity extends BaseActivity {

    private ExoPlayer player = null;

    private PlayerView playerView = null;
    protected ViewGroup adLayout = null;

    private String title = null;

    private Map<String, String> titleByUri = new HashMap<>();

    private boolean wasPlaying = false;

    /**
     * A local file path is turned into a file URI and played as a one-item playlist.
     */
    public static void startWithFile(Activity activity, String title, String filePath) {
        String uri = Uri.fromFile(new File(filePath)).toString();
        String[] playUris = new String[]{uri};
        startWithUris(activity, title, playUris);
    }

    public static void startWithUris(Activity activity, String title, String[] playUris) {
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("PLAY_URIS", playUris);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lib_common_activity_media_player);
        initToolbar();
        setTitle(R.string.lib_common_yl);
        playerView = (PlayerView) findViewCompat(R.id.pv_player_view);
        adLayout = (ViewGroup) findViewCompat(R.id.ll_ad);

        String[] playUris = getIntent().getStringArrayExtra("PLAY_URIS");
        // A null or empty array ends the activity before any player is created, so player stays
        // null and the null checks in onPause, onResume and onDestroy skip it.
        if (playUris == null || playUris.length <= 0) {
            showErrorToastRes(R.string.lib_common_mysj);
            finish();
            return;
        }

        title = getIntent().getStringExtra("TITLE");
        if (TextUtils2.isNotEmpty(title)) {
            setTitle(title);
        } else {
            // Uses the text after the last "/", so ".../movies/clip.mp4" gives "clip.mp4". A
            // string with no "/" is kept whole because lastIndexOf returns -1 and substring starts
            // at 0.
            String uri = playUris[0];
            uri = uri.substring(uri.lastIndexOf("/") + 1);
            setTitle(uri);
        }

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
                // Title changes follow the playlist only when no TITLE extra was given. The lookup
                // key is mediaId, which the loop below sets to the URI string.
                if (mediaItem != null && TextUtils2.isEmpty(title)) {
                    if (titleByUri.containsKey(mediaItem.mediaId)) {
                        setTitle(titleByUri.get(mediaItem.mediaId));
                    }
                }
            }
        });
        // repeat the whole playlist
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        // Each URI becomes its own media id, so duplicate URIs share one titleByUri entry with the
        // same value.
        for (String uri : playUris) {
            MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMediaId(uri).build();
            titleByUri.put(mediaItem.mediaId, uri.substring(uri.lastIndexOf("/") + 1));
            player.addMediaItem(mediaItem);
        }

        // prepare must come before play for the player to load the first item.
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The flag is cleared first so that onResume acts only when getPlayWhenReady() was true at this pause.
        // onResume clears it again after use.
        wasPlaying = false;
        if (player != null && player.getPlayWhenReady()) {
            wasPlaying = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null && wasPlaying) {
            player.setPlayWhenReady(true);
            wasPlaying = false;
        }
    }
}
