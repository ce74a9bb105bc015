/*
 * Plays background music tracks through a MediaPlayer and short sound effects through a SoundPool,
 * after taking audio focus on the music stream. init must run first, since it sets the audio
 * manager, context, track table and sound pool that the other methods use. playTrack builds a new
 * player each time, and its callbacks set the public prepared, playing and finished flags that
 * callers read.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundPlayer {
    public MediaPlayer mediaPlayer;
    public boolean playing;
    private Context context;
    /**
     * Pool sample ids, indexed by SoundEffect ordinal and filled by init.
     */
    private int[] soundIds;
    private SoundPool soundPool;
    private GlSpriteRenderer tracks;
    /**
     * Start position in milliseconds, read by the prepared callback to seek before playback
     * begins.
     */
    private int seekPosition;
    public boolean finished;
    public boolean prepared;
    private Resources resources;
    private AudioManager audioManager;

    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange) {
                case -3:
                case -2:
                case 1:
                default:
                    break;
                // Only this focus-change code gives focus back; every other code falls through to
                // default and is ignored.
                case -1:
                    audioManager.abandonAudioFocus(focusListener);
            }

        }
    };

    public SoundPlayer(Resources resources) {
        this.resources = resources;
        soundIds = new int[SoundEffect.kNumSoundEffectTypes.ordinal()];
    }

    /**
     * Resource ids in SoundEffect order, so init loads entry i for effect i.
     */
    static int[] soundResIds = {
            ResourceIds.drawableId14,
            ResourceIds.drawableId15,
            ResourceIds.drawableId16,
            ResourceIds.drawableId17,
            ResourceIds.drawableId18,
            ResourceIds.drawableId19,
            ResourceIds.drawableId20
    };

    // Maps a level from 0 to 6 onto the music stream's volume range and returns the clamped level
    int setVolume(int val) {
        if(val < 0) {
            val = 0;
        } else if(val > (float) 6) {
            val = 6;
        }

        // Example: with a maximum of 15, level 4 sets (int)(4 × 15 / 6) = 10, and level 9 is
        // clamped to 6 and sets 15; the cast truncates toward zero.
        float maxVolume = (float) audioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC
        );
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (int) ((float) val * maxVolume / 6),
                0
        );
        return val;
    }

    void pause() {
        mediaPlayer.pause();
        playing = false;
    }

    void playSoundEffect(SoundEffect sfx) {
        // Plays at full left and right volume, priority 1, with no loop and at normal rate; the id
        // must come from init's load.
        soundPool.play(soundIds[sfx.ordinal()], 1.0f, 1.0f, 1, 0, 1.0f);
    }

    void resume() {
        mediaPlayer.start();
        playing = true;
    }

    void playTrack(int index, String filePath, int soundResIdOffset, int vol, float startPos) {
        prepared = false;
        // Without granted focus nothing is opened and prepared stays false.
        if(audioManager.requestAudioFocus(focusListener, 3, 1) == 1) {
            Point2 trackInfo = tracks.thumbEntries[index];
            AssetFileDescriptor afd = null;
            FileInputStream fileInput = null;
            try {
                FileDescriptor fd = null;
                // Entry x is the track's byte offset and y its length within the source.
                int dataOffset = trackInfo.x;
                // Italian tracks come from a bundled raw resource, whose start offset is added to
                // the track offset; other languages read filePath under the app's external files
                // directory.
                if(soundResIdOffset == GlSpriteRenderer.LanguageType.Italian.ordinal()) {
                    afd = resources.openRawResourceFd(GlSpriteRenderer.SPRITE_RESOURCE_IDS[soundResIdOffset]);
                    fd = afd.getFileDescriptor();
                    dataOffset += afd.getStartOffset();
                } else {
                    File file = new File(context.getExternalFilesDir(null), filePath);
                    fileInput = new FileInputStream(file);
                    fd = fileInput.getFD();
                }

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(3);
                mediaPlayer.setDataSource(fd, dataOffset, trackInfo.y);

                // Playback starts only when the chain below completes: the prepared callback
                // seeks, and seek completion calls resume.
                mediaPlayer.prepareAsync();
                // Seconds to milliseconds: a start of 2.5 becomes 2500.
                seekPosition = (int) (startPos * 1000);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        mediaPlayer.seekTo(seekPosition);
                        prepared = true;
                    }

                });

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        resume();
                    }

                });

                // Finishing clears playing and sets finished; this class never sets finished back
                // to false.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        playing = false;
                        finished = true;
                    }

                });

                setVolume(vol);
                if(afd != null) {
                    afd.close();
                } else {
                    fileInput.close();
                }
            } catch(Exception e) {
                // Failures are only logged, after the opened file is closed; the caller sees
                // prepared still false.
                e.printStackTrace();
                try {
                    if(afd != null) afd.close();
                    if(fileInput != null) fileInput.close();
                } catch(IOException ignored) {
                }
            }
        }
    }

    void init(GlSpriteRenderer tracks, Context context) {
        this.tracks = tracks;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        this.context = context;
        soundPool = new SoundPool(SoundEffect.kNumSoundEffectTypes.ordinal(), 3, 0);
        for(int i = 0; i < SoundEffect.kNumSoundEffectTypes.ordinal(); i++) {
            soundIds[i] = soundPool.load(context, soundResIds[i], 1);
        }
    }

    void release() {
        // Expects a player from playTrack; the field is nulled, so a later pause, resume or
        // release needs a new track first.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    enum SoundEffect {
        FavoriteAddSfx, FavoriteRemoveSfx, FadeMenuSfx, SwitchSfx,
        SlideSfx, TapSfx, SlideSetChangeSfx, kNumSoundEffectTypes
    }

}
