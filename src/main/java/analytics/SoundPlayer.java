/*
 * Builds one SoundPool for short interface sounds and loads three clips into it when constructed.
 * Each play method turns a 0–100 volume setting into a SoundPool volume and plays its clip only
 * when that volume is above zero. The other public methods forward to one of the three play
 * methods. stop pauses the running streams, and release frees the pool for good.
 */
package analytics;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import app.helper.DbUtility;
import app.settings3.SettingKey;

import com.pepperm.cashbox.demo.R;

public final class SoundPlayer {

    public final SoundPool soundPool;
    public final int notificationSoundId;
    public final int errorSoundId;
    public final int successSoundId;

    public SoundPlayer() {
        // The application context comes from a static field, which must already be set before the
        // first player is built.
        Context appContext = DbUtility.appContext;

        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
        // The capture policy setter exists only from API level 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
        }

        // At most two streams play at once; beyond that SoundPool drops a stream by priority, and
        // the notification clip asks for priority 2 against 1 for the other two.
        SoundPool.Builder poolBuilder = new SoundPool.Builder()
                .setAudioAttributes(builder.build())
                .setMaxStreams(2);
        if (Build.VERSION.SDK_INT >= 34) {
            poolBuilder.setContext(appContext);
        }
        SoundPool pool = poolBuilder.build();
        this.soundPool = pool;

        // load works asynchronously: the returned ids are valid at once, but a play call made
        // before decoding ends produces no sound.
        this.successSoundId = pool.load(appContext, R.raw.success_all_eyes_on_me, 1);
        this.errorSoundId = pool.load(appContext, R.raw.error_nasty_error_short, 1);
        this.notificationSoundId = pool.load(appContext, R.raw.notification_pluck, 1);
    }

    public final void playErrorSound() {
        SoundPool soundPool;
        // A setting of 75 gives 0.75 for both channels; 0 gives 0.0 and skips playback entirely.
        float volume = SettingKey.AUDIO_VOLUME_ERROR_SOUND.getIntValue() / 100f;
        if (volume > 0.0f) {
            soundPool = this.soundPool;
            // Loop 0 plays the clip once, and rate 1.0 keeps its normal speed.
            soundPool.play(this.errorSoundId, volume, volume, 1, 0, 1.0f);
        }
    }

    public final void playNotificationSound() {
        SoundPool soundPool;
        float volume = SettingKey.AUDIO_VOLUME_ERROR_SOUND.getIntValue() / 100f;
        if (volume > 0.0f) {
            soundPool = this.soundPool;
            soundPool.play(this.notificationSoundId, volume, volume, 2, 0, 1.0f);
        }
    }

    public final void playSuccessSound() {
        SoundPool soundPool;
        float volume = SettingKey.AUDIO_VOLUME_SUCCESS_SOUND.getIntValue() / 100f;
        if (volume > 0.0f) {
            soundPool = this.soundPool;
            soundPool.play(this.successSoundId, volume, volume, 1, 0, 1.0f);
        }
    }

    public final void playSuccess() {
        playSuccessSound();
    }

    public final void playError() {
        playErrorSound();
    }

    /** The short acknowledgement sound (a scan, a committed position, a hint). */
    public final void play() {
        playNotificationSound();
    }

    public final void playBeep() {
        playNotificationSound();
    }

    public final void playLoginSound() {
        playSuccessSound();
    }

    public final void playLogoutSound() {
        playNotificationSound();
    }

    /** Silences every sound that is playing now (the pool's streams are paused, not resumed). */
    public final void stop() {
        soundPool.autoPause();
    }

    /** Frees the loaded sounds. */
    public final void release() {
        soundPool.release();
    }
}
