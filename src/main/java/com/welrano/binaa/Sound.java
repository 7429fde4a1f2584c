/*
 * Plays three kinds of audio: short effects through a four-stream SoundPool, one looping
 * MediaPlayer ambience, and speech handed to a Voice built in the constructor. Effects load lazily
 * from raw resources on first request and play when loading completes; the loop asks for audio
 * focus when it starts and gives it back in stopLoop. applyVolume recomputes the loop's gain from
 * sfxVolume, the focus scale and whether speech is playing, and both the focus listener and the
 * Voice callbacks call it when those change. shutdown stops the loop, releases the pool and stops
 * speech.
 */
package com.welrano.binaa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio engine: SoundPool for one-shot effects, a looping MediaPlayer for
 * ambience, and the Voice speech layer.
 */
public class Sound {
    public interface Ready { void onReady(); }

    /**
     * Base gain of the ambience before the volume, focus and speech factors multiply in.
     */
    private static final float LOOP_LEVEL = 0.30f;

    private final Context ctx;
    private SoundPool pool;
    private Voice voice;
    /** resource name -> SoundPool sound id (skipped if the raw asset is absent). */
    private final Map<String, Integer> ids = new HashMap<>();
    /** resource name -> sound id, for sounds requested before loading finished. */
    private final Map<String, Integer> pendingPlay = new HashMap<>();

    private MediaPlayer loop;
    private String loopKey;
    /**
     * volatile so values written by the Voice and focus callbacks are visible to the thread that
     * next runs applyVolume.
     */
    private volatile boolean speaking;

    private AudioManager am;
    private AudioFocusRequest focusReq;
    private boolean hasFocus;
    /** 1f normally, 0.3f while the system asks to duck, 0f after a focus loss. */
    private volatile float focusScale = 1f;

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int change) {
                    // The default branch covers permanent loss and any unlisted change and
                    // releases the loop; transient loss only pauses and mutes it, and GAIN
                    // restarts a paused loop at full scale.
                    switch (change) {
                        default:
                            hasFocus = false;
                            focusScale = 0f;
                            // stopLoop calls abandonFocus, which returns at once here because
                            // hasFocus was just cleared, so focusScale stays 0.
                            stopLoop();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            focusScale = 0f;
                            if (loop != null) {
                                try { loop.pause(); } catch (Exception ignore) { }
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            focusScale = 0.3f;
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            focusScale = 1f;
                            if (loop != null) {
                                try {
                                    if (!loop.isPlaying()) loop.start();
                                } catch (Exception ignore) { }
                            }
                            break;
                    }
                    // Every branch ends here so the new focusScale reaches the loop immediately.
                    applyVolume();
                }
            };

    public float sfxVolume = 1f;
    public boolean ambienceEnabled = true;
    public boolean speechEnabled = true;

    public Sound(Context c) {
        ctx = c.getApplicationContext();
        pool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int loadId, int status) {
                String name = null;
                // The finished load is matched by sound id against pending requests; only a
                // successful one that was waiting is played and removed from the map.
                for (Map.Entry<String, Integer> e : pendingPlay.entrySet()) {
                    if (e.getValue() == loadId) { name = e.getKey(); break; }
                }
                if (name != null && status == 0) {
                    pendingPlay.remove(name);
                    playNow(loadId);
                }
            }
        });
        // Speech start and end flip speaking and rerun applyVolume, which lowers the loop to 0.30
        // of its level while a line plays.
        voice = new Voice(ctx, new Voice.Listener() {
            @Override public void onStart() { speaking = true; applyVolume(); }
            @Override public void onEnd() { speaking = false; applyVolume(); }
        });
    }

    /** Asks for audio focus for the ambience loop; abandonFocus gives it back. */
    private void requestFocus() {
        if (hasFocus) return;
        if (am == null) am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int result;
        // API 26 and later ask through a request object, which abandonFocus releases; older
        // versions ask through the listener.
        if (Build.VERSION.SDK_INT >= 26) {
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            result = am.requestAudioFocus(focusReq);
        } else {
            result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // hasFocus is true only for a granted request; loop starts the player either way.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (am == null || !hasFocus) return;
        if (Build.VERSION.SDK_INT >= 26 && focusReq != null) {
            am.abandonAudioFocusRequest(focusReq);
        } else {
            am.abandonAudioFocus(focusListener);
        }
        hasFocus = false;
        // Resets the scale so the next loop starts at full gain after a duck or transient loss.
        focusScale = 1f;
    }

    private float sfxNow() { return sfxVolume; }

    private int resId(String name) {
        // getIdentifier returns 0 when no raw resource has this name, which has, play and loop all
        // treat as absent.
        return ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
    }

    public boolean has(String name) {
        return resId(name) != 0;
    }

    /** One-shot UI sfx. Silent (no crash) if the asset was never imported. */
    public void play(String name) {
        if (name == null || name.length() == 0) return;
        int rid = resId(name);
        if (rid == 0) return;
        Integer sid = ids.get(name);
        if (sid != null) {
            playNow(sid);
        } else {
            // load returns the sound id at once, but the sound plays only when onLoadComplete
            // fires; later requests replay the cached id directly.
            int loadId = pool.load(ctx, rid, 1);
            ids.put(name, loadId);
            pendingPlay.put(name, loadId);
        }
    }

    private void playNow(int sid) {
        // stop the previous stream of this sound before replaying it
        Integer prev = lastStream.get(sid);
        // Rapid repeats of one sound restart it instead of layering copies across the four
        // streams.
        if (prev != null) pool.stop(prev);
        int streamId = pool.play(sid, sfxNow(), sfxNow(), 1, 0, 1f);
        lastStream.put(sid, streamId);
    }

    private final Map<Integer, Integer> lastStream = new HashMap<>();

    /** Start a looping ambience; pass null or a disabled flag to stop instead. */
    public void loop(String name) {
        if (name == null || !ambienceEnabled) { stopLoop(); return; }
        // Asking for the track already playing does nothing, so it is not restarted from the
        // beginning.
        if (name.equals(loopKey) && loop != null) return;
        stopLoop();
        int rid = resId(name);
        if (rid == 0) return;
        requestFocus();
        loop = MediaPlayer.create(ctx, rid);
        if (loop != null) {
            loop.setLooping(true);
            // Example: sfxVolume 0.5, with no speech and full focus, gives 0.30 × 0.5 = 0.15.
            applyVolume();
            loop.start();
            loopKey = name;
        }
    }

    public void stopLoop() {
        if (loop != null) {
            try { loop.stop(); } catch (Exception ignore) { }
            // loopKey is cleared with the player so the same name can start again later.
            loop.release();
            loop = null;
            loopKey = null;
        }
        abandonFocus();
    }

    /** Briefly lowers the loop, restoring its volume after 1.5 s. */
    @SuppressWarnings("unused")
    private void duckLoop() {
        if (loop == null) return;
        float duck = speaking ? 0.30f : 1f;
        float v = LOOP_LEVEL * 0.5f * duck * focusScale * sfxVolume;
        loop.setVolume(v, v);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { applyVolume(); }
        }, 1500);
    }

    /** Re-apply the loop's gain, lowered while speech plays and by the focus scale. */
    public void applyVolume() {
        // LOOP_LEVEL × sfxVolume × focusScale, × 0.30 while speaking; calling it undoes any
        // temporary ducking.
        float v = LOOP_LEVEL * sfxVolume * focusScale * (speaking ? 0.30f : 1f);
        if (loop != null) {
            try { loop.setVolume(v, v); } catch (Exception ignore) { }
        }
    }

    public boolean speak(Say say) {
        // Returns false when speech is disabled or no Voice exists; otherwise Voice.play's result.
        if (speechEnabled && voice != null) return voice.play(say);
        return false;
    }

    public void stopSpeech() {
        if (voice != null) voice.stop();
    }

    public Voice voice() { return voice; }

    public void shutdown() {
        // The loop is stopped and focus returned before the pool is released and speech halted.
        stopLoop();
        if (pool != null) pool.release();
        if (voice != null) voice.stop();
    }
}
