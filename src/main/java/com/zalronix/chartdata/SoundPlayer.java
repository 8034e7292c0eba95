package com.zalronix.chartdata;

import java.io.File;
import java.net.URL;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * All state is static: only one sound plays at a time, and starting a new one stops the last.
 */
public class SoundPlayer {

    private static final String SOUNDS_PATH = "/sounds/";
    /**
     * Shared by playSound, playFile, stopSound and setVolume; it holds the last player started and
     * is cleared once playback ends.
     */
    private static MediaPlayer currentPlayer = null;

    /**
     * Play a sound file
     *
     * Tries multiple locations:
     * 1. /sounds/filename (resources, name as given)
     * 2. /sounds/filename with .wav removed or added (resources)
     * 3. sounds/filename (file system, name as given)
     * 4. sounds/filename with .wav removed or added (file system)
     *
     * @param soundFileName The filename (with or without .wav extension)
     */
    public static void playSound(String soundFileName) {
        // Null or blank names are rejected before any lookup or stop, so a playing sound keeps
        // playing.
        if (soundFileName == null || soundFileName.trim().isEmpty()) {
            System.err.println("❌ SoundPlayer: Sound file name is null or empty");
            return;
        }

        try {
            // Stop any currently playing sound
            stopSound();

            // Classpath resources are checked before the file system.
            URL resourceUrl = findResourceUrl(soundFileName);

            if (resourceUrl == null) {
                File fileFromSystem = findSoundFile(soundFileName);
                // findSoundFile already returns only files that exist, so the exists() check
                // repeats it.
                if (fileFromSystem != null && fileFromSystem.exists()) {
                    playFile(fileFromSystem);
                    return;
                }

                System.err.println("❌ SoundPlayer: Sound file not found: " + soundFileName);
                System.err.println("   Tried:");
                // These four log lines list the name as given and the name without .wav; a bare
                // name was also searched with .wav added, which is not listed.
                System.err.println("   - Resources: " + SOUNDS_PATH + soundFileName);
                System.err.println("   - Resources: " + SOUNDS_PATH + stripWavExtension(soundFileName));
                System.err.println("   - File system: sounds/" + soundFileName);
                System.err.println("   - File system: sounds/" + stripWavExtension(soundFileName));
                return;
            }

            // Create and play Media from URL
            Media sound = new Media(resourceUrl.toString());
            // The handle is stored before play() so stopSound can reach it.
            currentPlayer = new MediaPlayer(sound);
            // Starts at 0.7; setVolume changes only the player that is currently active.
            currentPlayer.setVolume(0.7);
            currentPlayer.play();

            // Clean up when finished
            MediaPlayer player = currentPlayer;
            currentPlayer.setOnEndOfMedia(() -> {
                // The callback disposes the player it was set on, and clears the shared field
                // only while that player is still the one stored.
                player.dispose();
                if (currentPlayer == player) {
                    currentPlayer = null;
                }
            });

            System.out.println("✅ SoundPlayer: Playing sound: " + soundFileName);

        } catch (Exception e) {
            System.err.println("❌ SoundPlayer: Error playing sound: " + soundFileName);
            e.printStackTrace();
        }
    }

    /**
     * Find resource by URL
     * Tries path as-is, then with/without .wav extension
     */
    private static URL findResourceUrl(String soundFileName) {
        // Try with the filename as provided (with or without .wav)
        String resourcePath = SOUNDS_PATH + soundFileName;
        // The leading slash makes the path absolute from the classpath root, not relative to this
        // package.
        URL url = SoundPlayer.class.getResource(resourcePath);
        if (url != null) return url;

        // Try without .wav extension
        if (soundFileName.endsWith(".wav")) {
            // Removes the last four characters, which are ".wav".
            String withoutWav = SOUNDS_PATH + soundFileName.substring(0, soundFileName.length() - 4);
            url = SoundPlayer.class.getResource(withoutWav);
            if (url != null) return url;
        } else {
            // Try with .wav extension if not present
            String withWav = SOUNDS_PATH + soundFileName + ".wav";
            url = SoundPlayer.class.getResource(withWav);
            if (url != null) return url;
        }

        return null;
    }

    /**
     * Find sound file in file system
     * Tries path as-is, then with/without .wav extension
     */
    private static File findSoundFile(String soundFileName) {
        // Try with the filename as provided (with or without .wav)
        File file = new File("sounds/" + soundFileName);
        if (file.exists()) return file;

        // Try without .wav extension
        if (soundFileName.endsWith(".wav")) {
            String withoutWav = soundFileName.substring(0, soundFileName.length() - 4);
            file = new File("sounds/" + withoutWav);
            if (file.exists()) return file;
        } else {
            // Try with .wav extension if not present
            file = new File("sounds/" + soundFileName + ".wav");
            if (file.exists()) return file;
        }

        return null;
    }

    /**
     * Remove .wav extension if present
     */
    private static String stripWavExtension(String filename) {
        // Only a lowercase ".wav" is stripped; "A.WAV" is left as it is.
        return filename.endsWith(".wav")
                ? filename.substring(0, filename.length() - 4)
                : filename;
    }

    /**
     * Play file directly from file system
     */
    private static void playFile(File file) {
        try {
            Media sound = new Media(file.toURI().toString());
            currentPlayer = new MediaPlayer(sound);
            currentPlayer.setVolume(0.7);
            currentPlayer.play();
            MediaPlayer player = currentPlayer;
            currentPlayer.setOnEndOfMedia(() -> {
                player.dispose();
                if (currentPlayer == player) {
                    currentPlayer = null;
                }
            });
            System.out.println("✅ SoundPlayer: Playing sound from file: " + file.getName());
        } catch (Exception e) {
            System.err.println("❌ SoundPlayer: Error playing sound from file: " + file.getName());
            e.printStackTrace();
        }
    }

    /**
     * Stop the currently playing sound
     */
    public static void stopSound() {
        if (currentPlayer != null) {
            // Stops before dispose, then clears the field so later calls do nothing.
            currentPlayer.stop();
            currentPlayer.dispose();
            currentPlayer = null;
        }
    }

    /**
     * Set volume of playing sound (0.0 to 1.0)
     */
    public static void setVolume(double volume) {
        if (currentPlayer != null) {
            // Clamped to 0.0 through 1.0; with no player active the value is dropped, not kept for
            // the next sound.
            currentPlayer.setVolume(Math.max(0.0, Math.min(1.0, volume)));
        }
    }

    /**
     * Convenience methods for common sounds
     */
    public static void playDefaultAlert() { playSound("alert"); }
    /**
     * Passed without an extension; lookup also tries the name with ".wav" added.
     */
    public static void playSecondaryAlert() { playSound("alert2"); }
    public static void playConnect() { playSound("connect"); }
    public static void playDisconnect() { playSound("disconnect"); }
    public static void playOrderPlaced() { playSound("order_placed"); }
    public static void playOrderClosed() { playSound("order_closed"); }

    /**
     * Play the default alert sound
     */
    public static void playAlertSound() {
        playDefaultAlert();
    }
}
