/*
 * Plays a Say's clips as raw audio resources named "v_" plus each clip name, with one MediaPlayer
 * per clip chained to play back to back in a single audio session. play first calls stop and
 * canPlay, then builds the whole chain before starting the first player, and releases the partly
 * built chain if creation fails. The generation counter is shared state: stop bumps it, and each
 * callback compares it with the value captured when its chain was built, so callbacks from an
 * abandoned chain do nothing. The listener gets onStart when a chain begins and onEnd when the
 * last clip completes or a running chain is stopped.
 */
package com.welrano.binaa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * يشغّل تعليقة {@link Say} كمقاطع صوتية مُسجّلة {@code res/raw/v_*}
 * عبر سلسلة mediaplayer مُقيَّدة بـ generation counter يمنع التداخل
 * عند المقاطعة السريعة. ثابت {@link #DRY_RUN} يُعطّل التشغيل الصوتي.
 */
public class Voice {

    public interface Listener {
        void onStart();
        void onEnd();
    }

    /** يُسجّل قائمة المقاطع دون تشغيل صوتي. */
    public static boolean DRY_RUN = false;
    /** قائمة المقاطع الأخيرة. */
    public List<String> lastPlayed = new ArrayList<>();

    private final Context ctx;
    private final Listener listener;
    private int generation;

    public Voice(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /**
     * getIdentifier returns 0 when no matching raw resource exists, and canPlay treats that as a
     * missing clip.
     */
    private int res(String clip) {
        return ctx.getResources().getIdentifier("v_" + clip, "raw", ctx.getPackageName());
    }

    /** صالح فقط إذا كانت التعليقة مكتملة وكل مقاطعها موجودة في الموارد. */
    public boolean canPlay(Say s) {
        // Null, incomplete or empty input is rejected; for example, clips ["a","b"] pass only if
        // both v_a and v_b exist.
        if (s == null || !s.complete || s.clips.isEmpty()) return false;
        for (String clip : s.clips) {
            if (res(clip) == 0) return false;
        }
        return true;
    }

    private final List<MediaPlayer> chain = new ArrayList<>();
    private int remaining;

    /** يشغّل تعليقة {@link Say}. في DRY_RUN يكتفي بقائمة المقاطع. */
    public boolean play(Say s) {
        // Stopping first ends any running chain, so even a rejected call leaves nothing playing.
        stop();
        if (!canPlay(s)) return false;
        if (DRY_RUN) {
            lastPlayed = new ArrayList<>(s.clips);
            return true;
        }
        // Captured for this chain; its callbacks act only while it still equals the current
        // generation.
        final int gen = ++generation;
        List<MediaPlayer> built = new ArrayList<>();
        int session = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE))
                .generateAudioSessionId();
        try {
            for (String clip : s.clips) {
                MediaPlayer mp = MediaPlayer.create(ctx, res(clip),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), session);
                // MediaPlayer.create returns null on failure; throwing sends that case to the
                // cleanup below.
                if (mp == null) throw new IllegalStateException("clip " + clip);
                built.add(mp);
            }
        } catch (Exception e) {
            for (MediaPlayer mp : built) try { mp.release(); } catch (Exception ignore) {}
            return false;
        }
        chain.addAll(built);
        // Counts the completions still due; with three clips, onEnd fires after the third
        // completion.
        remaining = built.size();
        for (int i = 0; i < built.size(); i++) {
            final MediaPlayer cur = built.get(i);
            MediaPlayer next = (i + 1 < built.size()) ? built.get(i + 1) : null;
            if (next != null) {
                // Links each player to the next so playback continues without a separate start
                // call; the last player has no next.
                try { cur.setNextMediaPlayer(next); } catch (Exception ignore) {}
            }
            cur.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    if (gen != generation) return;
                    remaining--;
                    try { mp.release(); } catch (Exception ignore) {}
                    chain.remove(mp);
                    if (remaining <= 0) {
                        listener.onEnd();
                    }
                }
            });
            cur.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // An error on the current chain stops the whole chain, which also fires onEnd;
                    // returning true marks the error as handled.
                    if (gen == generation) stop();
                    return true;
                }
            });
        }
        lastPlayed = new ArrayList<>(s.clips);
        listener.onStart();
        try {
            built.get(0).start();
        } catch (Exception e) {
            stop();
            return false;
        }
        return true;
    }

    public void stop() {
        // Invalidates the callbacks of the chain being torn down.
        generation++;
        boolean wasPlaying = !chain.isEmpty();
        for (MediaPlayer mp : chain) {
            try { mp.stop(); } catch (Exception ignore) {}
            try { mp.release(); } catch (Exception ignore) {}
        }
        chain.clear();
        remaining = 0;
        // onEnd fires only when players were still held, so stopping while idle notifies no one.
        if (wasPlaying) listener.onEnd();
    }
}
