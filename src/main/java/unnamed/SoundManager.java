/*
 * Runs sound playback around a cache of loaded sounds, with hooks (createSound, startPlayer,
 * stopPlayer, isSingleVoice, vibrate) that do nothing or return a default here. getInstance
 * returns one NullSoundManager built when the class loads. playSound goes through startPlayback,
 * which checks the enabled flag and overlap policy and stops the player for lastSoundId. It then
 * caches the sound through loadSound (loadResource, then createSound) and calls startPlayer. The
 * cache is a Vector of {Integer id, native object} pairs, oldest first, capped at
 * Settings.getMaxSounds().
 */
package unnamed;

import java.util.Vector;

public class SoundManager {

    /**
     * This must stay declared before INSTANCE, because static initialisers run in order and
     * INSTANCE's constructor copies totalSteps into loadedSteps; swapped, it would read 0.
     */
    private static int totalSteps = Config.getStepCount();
    private static final SoundManager INSTANCE = new NullSoundManager();

    /**
     * Starts equal to totalSteps, so getLoadProgress reports 100 until something lowers it.
     */
    public int loadedSteps = totalSteps;
    public boolean muted = false;
    public int lastSoundId = -1;
    public int loopCount = 1;
    /**
     * A value of 1 makes startPlayback drop new requests while isSingleVoice() is true.
     */
    public int overlapPolicy = 0;

    private boolean soundEnabled = true;
    private Vector loadedSounds = new Vector();

    public ImageLoader loader = null;

    public static final SoundManager getInstance() {
        return INSTANCE;
    }

    /**
     * -1 and any count of 1 or more pass silently, while other values are logged in debug builds
     * and are still stored.
     */
    public final void setLoopCount(int count) {

        if (Settings.isDebug() && count < 1 && count != -1) {
            Effects.log(new StringBuffer().append("SDKSound::setCurrentLoop::count: ").append(count).append(" will result in undefined behavior").toString(), 4);
        }
        this.loopCount = count;
    }

    public final int getLoadProgress() {

        // Integer percentage, so 3 of 4 steps gives 300 / 4 = 75; a totalSteps of 0 throws
        // ArithmeticException.
        return this.loadedSteps * 100 / totalSteps;
    }

    public void loadSound(int id) {

        if (Settings.isDebug()) {
            Effects.log(new StringBuffer().append("SDKSound Loading the sound with the resource Id :").append(id).toString(), 1);
        }

        // A sound that is already cached, or that matches lastSoundId, is not loaded again.
        if (indexOfSound(id) != -1) {
            if (Settings.isDebug()) {
                Effects.log(new StringBuffer().append("SDKSound Sound ID :").append(id).append("is already loaded(the request is ignored)").toString(), 1);
            }
            return;
        }
          if (this.lastSoundId == id) {
            if (Settings.isDebug()) {
                Effects.log(new StringBuffer().append("SDKSound Sound ID :").append(id).append("is already loaded(the request is ignored)").toString(), 1);
            }
            return;
          }

        // A null result is only logged in debug builds and is still passed to createSound.
        byte[] resourceData = loadResource(id);
        if ((Settings.isDebug()) && (resourceData == null)) {
          Effects.log(new StringBuffer().append("SDKSound::loadSound::loadResource() returned null for sound ").append(id).toString(), 4);
        }

        Object nativeObject = createSound(resourceData);
        Object[] soundEntry = new Object[] { new Integer(id), nativeObject };
        // the oldest sound is dropped once the cache is full
        if (this.loadedSounds.size() == Settings.getMaxSounds()) {
          this.loadedSounds.removeElementAt(0);
        }
        this.loadedSounds.addElement(soundEntry);
    }

 
    public final void playSound(int id) {

        startPlayback(id);
    }

    public final void stopSound(int id) {

        if (Settings.isDebug()) {
            Effects.log(new StringBuffer().append("SDKSound[SDKSoundManager.stopSound] stop sound ID: ").append(id).toString(), 1);
        }

        stopPlayer(id);
    }

    public final void stopCurrent() {

        // -1 means no sound is recorded, so there is nothing to stop.
        if (this.lastSoundId == -1) {
            return;
        }
        stopSound(this.lastSoundId);
    }

    public void vibrate(int id) {
    }

    public final void setSoundEnabled(boolean enabled) {

        if (Settings.isDebug()) {
            Effects.log(new StringBuffer().append("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: ").append(enabled).toString(), 1);
        }

        this.soundEnabled = enabled;
        // Disabling also stops the current sound, but enabling starts nothing.
        if (!enabled)
            stopCurrent();
    }

    public final byte[] loadResource(int id) {

        // The null check only logs in debug builds and does not prevent the readSound call below,
        // so loader has to be set first.
        if ((Settings.isDebug()) && (this.loader == null)) {
            Effects.log("SDKSound:getResource:No loader set. ***** Don't forget to do setLoader() first! *****", 4);
        }
        return this.loader.readSound(id);
    }

    public Object createSound(byte[] data) {

        return null;
    }

    /**
     * Linear search by id that returns the Vector index, or -1 when the id is not cached.
     */
    private  int indexOfSound(int id) {

        int size = this.loadedSounds.size();
        for (int i = 0; i < size; i++) {
            Object[] entry = (Object[])this.loadedSounds.elementAt(i);
            if (((Integer)entry[0]).intValue() == id)
                return i;
        }
        return -1;
    }

    public boolean isSingleVoice() {

        return false;
    }

    public void startPlayer(int id) {
    }

    public final void startPlayback(int id) {

        if (Settings.isDebug()) {
            Effects.log(new StringBuffer().append("SDKSound Try to start the playback for sound :").append(id).toString(), 1);
        }
        // When sound is disabled, the request is dropped before anything is stopped or loaded.
        if (!this.soundEnabled)
            return;

        if ((isSingleVoice()) && (this.overlapPolicy == 1)) {
            if (Settings.isDebug()) {
                Effects.log(new StringBuffer().append("SDKSound The request of playing sound : ").append(id).append("is ignored .The sound configuration is set to IGNORE").toString(), 1);
            }
            return;
        }

        // The previous sound is stopped before the next is loaded, so only one plays at a time.
        stopPlayer(this.lastSoundId);

        loadSound(id);
        startPlayer(id);
    }

    public final Object getSoundObject(int id) {

        Object result = null;

        int index = indexOfSound(id);
        // Unlike the debug-only logs elsewhere, a miss is always logged, at level 3.
        if (index == -1) {
            Effects.log(new StringBuffer().append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ").append(id).append(". The request will be ignored. Please load the sound before attempting to start/stop it.").toString(), 3);
            return null;
        }
        Object[] entry = (Object[])this.loadedSounds.elementAt(index);

        return entry[1];
    }

    public void stopPlayer(int id) {

    }


}
