/*
 * Plays short sound cues for application events through JavaFX AudioClip, from one shared
 * instance. The first getInstance call builds that instance, and its constructor loads each WAV
 * named in the event-to-file table from the classpath "sounds/" folder into a cache keyed by event
 * name. Every play path (enum, alias string or named helper) ends in playEvent. playEvent checks
 * the master switch and a per-name flag, then plays the cached clip at the current volume.
 * Per-name flags default to on, and some paths also check a second name, such as "email", before
 * playing a shared clip such as "notify".
 */
package com.zalronix.service;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.media.AudioClip;

/**
 * SoundManager v4.0 — Singleton d'émission sonore JavaFX AudioClip.
 *
 * - Toutes les méthodes play*Sound() déléguent à playEvent() → AudioClip rapide
 */
public class SoundManager {

    /**
     * Created lazily by getInstance and never reset, so every caller shares the same cache, flags
     * and volume.
     */
    private static SoundManager instance;

    // ── État global ────────────────────────────────────────────────────────
    private boolean masterEnabled = true;
    /**
     * Kept within 0.0 to 1.0 by setVolume and read at each play call, so a change affects the next
     * sound but not ones already playing.
     */
    private double volume = 0.7;
    /**
     * Keys are lowercased and trimmed, and a name with no entry counts as enabled, so only
     * explicit calls to setSoundEnabled can mute a name.
     */
    private final ConcurrentHashMap<String, Boolean> eventEnabled = new ConcurrentHashMap<>();

    // ── Cache AudioClip — JavaFX ───────────────────────────────────────────
    private final Map<String, AudioClip> clipCache = new HashMap<>();

    // ── Mapping event → fichier WAV ─────────────────────────────────────────
    private static final Map<String, String> EVENT_FILE_MAP = new HashMap<>();
    static {
        // Keys are the event names playEvent looks up in clipCache; each file is resolved as
        // "sounds/" plus the value on the classpath.
        EVENT_FILE_MAP.put("connect",    "connect.wav");
        EVENT_FILE_MAP.put("disconnect", "disconnect.wav");
        EVENT_FILE_MAP.put("login",      "login.wav");
        EVENT_FILE_MAP.put("ok",         "ok.wav");
        EVENT_FILE_MAP.put("error",      "error.wav");
        EVENT_FILE_MAP.put("alert",      "alert.wav");
        EVENT_FILE_MAP.put("news",       "news.wav");
        EVENT_FILE_MAP.put("notify",     "notify.wav");
        EVENT_FILE_MAP.put("robot",      "robot.wav");
        EVENT_FILE_MAP.put("tick",       "tick.wav");
        EVENT_FILE_MAP.put("email",      "email.wav");
        EVENT_FILE_MAP.put("requote",    "requote.wav");
        EVENT_FILE_MAP.put("alert2",     "alert2.wav");
    }

    // ── Enum SoundType ─────────────────────────────────────────────────────
    public enum SoundType {
        /**
         * Each constant has an entry in TYPE_TO_EVENT under its name(), so playSound(SoundType)
         * resolves every type to an event.
         */
        LOGIN, LOGOUT, CONNECT, DISCONNECT,
        ORDER_OPEN, ORDER_CLOSE, ORDER_MODIFY,
        ERROR, NOTIFICATION, ALERT, TICK, NEWS, OK,
        EMAIL, ROBOT, REQUOTE, TIMEOUT
    }

    /**
     * Several types share one clip, so ORDER_OPEN, ORDER_CLOSE and ORDER_MODIFY all play "ok", and
     * REQUOTE and TIMEOUT both play "error".
     */
    private static final Map<String, String> TYPE_TO_EVENT = new HashMap<>();
    static {
        TYPE_TO_EVENT.put("LOGIN",         "login");
        TYPE_TO_EVENT.put("LOGOUT",        "disconnect");
        TYPE_TO_EVENT.put("CONNECT",       "connect");
        TYPE_TO_EVENT.put("DISCONNECT",    "disconnect");
        TYPE_TO_EVENT.put("ORDER_OPEN",    "ok");
        TYPE_TO_EVENT.put("ORDER_CLOSE",   "ok");
        TYPE_TO_EVENT.put("ORDER_MODIFY",  "ok");
        TYPE_TO_EVENT.put("ERROR",         "error");
        TYPE_TO_EVENT.put("NOTIFICATION",  "notify");
        TYPE_TO_EVENT.put("ALERT",         "alert");
        TYPE_TO_EVENT.put("TICK",          "tick");
        TYPE_TO_EVENT.put("NEWS",          "news");
        TYPE_TO_EVENT.put("OK",            "ok");
        TYPE_TO_EVENT.put("EMAIL",         "notify");
        TYPE_TO_EVENT.put("ROBOT",         "robot");
        TYPE_TO_EVENT.put("REQUOTE",       "error");
        TYPE_TO_EVENT.put("TIMEOUT",       "error");
    }

    // ── Singleton ──────────────────────────────────────────────────────────
    private SoundManager() {
        // Loading runs only here, so the first getInstance call bears the cost of reading every
        // file.
        preloadAllClips();
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance and
     * load clips twice.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    // =========================================================================
    // PRE-CHARGEMENT JavaFX AudioClip
    // =========================================================================

    /**
     * Pré-charge tous les sons depuis le classpath dans des AudioClip JavaFX.
     * Appelé au démarrage du Singleton.
     */
    private void preloadAllClips() {
        int loadedCount = 0;
        for (var entry : EVENT_FILE_MAP.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (clipCache.containsKey(key)) continue;

            try {
                URL resource = getClass().getClassLoader()
                    .getResource("sounds/" + value);
                // A missing file is logged and skipped, and that event then plays nothing, without
                // an error.
                if (resource == null) {
                    System.err.println("⚠️ Sound not found: " + value);
                    continue;
                }
                // AudioClip takes a URL string, which is why the resource URL is converted with
                // toString.
                AudioClip clip = new AudioClip(resource.toString());
                clipCache.put(key, clip);
                loadedCount++;
                System.out.println("✅ Sound pre-loaded: " + value);
            } catch (Exception e) {
                System.err.println("❌ Failed to load: " + value + " - " + e.getMessage());
            }
        }
        // The count covers only clips actually cached; missing or failed files are not included.
        System.out.println("✅ SoundManager v4.0 initialized ("
            + loadedCount + " AudioClips pre-loaded)");
    }

    // =========================================================================
    // PLAY — Moteur principal
    // =========================================================================

    /**
     * Joue un son par nom d'événement via JavaFX AudioClip.
     * Filtre master + eventEnabled avant playback.
     */
    public void playEvent(String eventName) {
        // The master switch is checked first, so while it is off no name is normalized and no flag
        // is read.
        if (!masterEnabled) return;
        if (eventName == null) return;

        // Normalizing lets "  Alert " match the "alert" key used in both clipCache and
        // eventEnabled.
        String key = eventName.toLowerCase().trim();

        // getOrDefault makes names that were never configured play by default.
        Boolean enabled = eventEnabled.getOrDefault(key, true);
        if (!enabled) return;

        // Unknown names and clips that failed to load give null here and are ignored.
        AudioClip clip = clipCache.get(key);
        if (clip != null) {
            try {
                // Plays at the current volume; each call starts a new playback.
                clip.play(volume);
            } catch (Exception e) {
                System.err.println("❌ Sound play error: " + key + " - " + e.getMessage());
            }
        }
    }

    /** Joue un son par SoundType (enum) */
    public void playSound(SoundType type) {
        if (type == null) return;
        // For example, REQUOTE gives "REQUOTE" here and maps to "error".
        String eventName = TYPE_TO_EVENT.get(type.name());
        // Because isSoundEnabled lowercases, this checks the flag under "requote", and playEvent
        // then checks "error", so both must be on for REQUOTE to play.
        if (!isSoundEnabled(type.name())) return;
        if (eventName != null) playEvent(eventName);
    }

    /** Joue un son par nom de fichier (alias pour compatibilité) */
    public void playSound(String soundName) {
        if (soundName == null) return;
        // "Notification.WAV" becomes "notification.wav" and then "notification"; replace removes
        // every ".wav" in the name, not only a trailing one.
        String name = soundName.toLowerCase().replace(".wav", "").trim();
        // The flag is read under the alias before it is mapped, and playEvent then checks the
        // mapped name as well, so muting either one silences the sound.
        if (!isSoundEnabled(name)) return;

        // Mapping alias → event name
        switch (name) {
            // Names not listed here, such as "alert2" or "tick", pass through unchanged to
            // playEvent.
            case "expert":      name = "robot"; break;
            case "notification": name = "notify"; break;
            case "email":       name = "notify"; break;
            case "timeout":     name = "error"; break;
            case "requote":     name = "error"; break;
            case "order":
            case "order_open":  name = "ok"; break;
            case "close":
            case "order_close": name = "ok"; break;
            case "modify":
            case "order_modify": name = "ok"; break;
            case "message":     name = "news"; break;
            case "logout":      name = "disconnect"; break;
            default: break;
        }
        playEvent(name);
    }

    // =========================================================================
    // MÉTHODES NOMMÉES — Connexion / Session
    // =========================================================================

    public void playLoginSound()      { playEvent("login"); }
    /**
     * Logout has no clip of its own and shares the "disconnect" clip and its flag.
     */
    public void playLogoutSound()     { playEvent("disconnect"); }
    public void playConnectSound()    { playEvent("connect"); }
    public void playDisconnectSound() { playEvent("disconnect"); }

    // =========================================================================
    // MÉTHODES NOMMÉES — Ordres / Trading
    // =========================================================================

    public void playOrderOpenSound()    { playEvent("ok"); }
    public void playOrderCloseSound()   { playEvent("ok"); }
    /**
     * Plays "notify", whereas playSound(ORDER_MODIFY) and the "modify" alias play "ok".
     */
    public void playOrderModifySound()  { playEvent("notify"); }
    public void playErrorSound()        { playEvent("error"); }

    // =========================================================================
    // MÉTHODES NOMMÉES — Notifications / Alertes
    // =========================================================================

    public void playNotificationSound()  { playEvent("notify"); }
    public void playAlertSound()         { playEvent("alert"); }
    public void playTickSound()          { playEvent("tick"); }
    public void playNewsSound()          { playEvent("news"); }
    public void playOkSound()            { playEvent("ok"); }
    /**
     * Plays only if both the "email" flag and the "notify" flag are on.
     */
    public void playEmailSound()         { if (isSoundEnabled("email")) playEvent("notify"); }

    // =========================================================================
    // MÉTHODES NOMMÉES — Statut Navigateur / EA
    // =========================================================================

    public void playRobotSound()         { playEvent("robot"); }
    /**
     * Plays only if both the "requote" and "error" flags are on; the timeout helper below follows
     * the same pattern with "timeout".
     */
    public void playRequoteSound()       { if (isSoundEnabled("requote")) playEvent("error"); }
    public void playTimeoutSound()       { if (isSoundEnabled("timeout")) playEvent("error"); }
    public void playExpertSound()        { playEvent("robot"); } // alias EA
    public void playMessageSound()       { playEvent("news"); }  // alias news

    // =========================================================================
    // MÉTHODES NOMMÉES — Ordres En Cours / Pendants
    // =========================================================================

    public void playPendingOrderSound()   { playEvent("ok"); }
    /**
     * Deleting a pending order shares the "notify" clip, while placing one shares "ok".
     */
    public void playPendingDeleteSound()  { playEvent("notify"); }

    // =========================================================================
    // MÉTHODES NOMMÉES — Événements compte spéciaux
    // =========================================================================

    public void playAlert2Sound()        { playEvent("alert2"); }
    /**
     * Shares the "alert2" clip and flag with playAlert2Sound, so muting "alert2" also silences
     * margin calls.
     */
    public void playMarginCallSound()    { playEvent("alert2"); }

    // =========================================================================
    // CONTRÔLES ON/OFF
    // =========================================================================

    /** Active/désactive tous les sons (master switch) */
    public void setEnabled(boolean enabled) {
        // Leaves per-name flags unchanged, so switching back on restores each sound's earlier
        // state.
        this.masterEnabled = enabled;
        System.out.println("🔊 Sound master: " + (enabled ? "ON" : "OFF"));
    }

    /**
     * Same as setEnabled; the overload taking a name sets a per-name flag instead.
     */
    public void setSoundEnabled(boolean enabled) { setEnabled(enabled); }

    public boolean isSoundEnabled() { return masterEnabled; }

    /** Active/désactive un type de son spécifique */
    public void setSoundEnabled(String eventName, boolean enabled) {
        // A null name is ignored and changes no flag.
        if (eventName == null) return;
        String key = eventName.toLowerCase().trim();
        // This stores the flag under the name as given, not under the event it resolves to; muting
        // "email" leaves "notify" audible for other callers, while email playback checks "email".
        eventEnabled.put(key, enabled);

        // Aussi mapper les clés d'alias si nécessaire
        switch (key) {
            case "email"   -> eventEnabled.put("notify_email", enabled);
            case "timeout" -> eventEnabled.put("error_timeout", enabled);
            case "requote" -> eventEnabled.put("error_requote", enabled);
        }
        System.out.println("🔊 Sound '" + key + "' = " + (enabled ? "ON" : "OFF"));
    }

    public boolean isSoundEnabled(String eventName) {
        // A null or never-configured name reports true, in line with the default used in
        // playEvent.
        if (eventName == null) return true;
        return eventEnabled.getOrDefault(eventName.toLowerCase().trim(), true);
    }

    // =========================================================================
    // VOLUME
    // =========================================================================

    public void setVolume(double vol) {
        // Clamps the value: 1.5 becomes 1.0 and -0.2 becomes 0.0; the log truncates, so 0.705
        // prints as 70%.
        this.volume = Math.max(0.0, Math.min(1.0, vol));
        System.out.println("🔊 Volume: " + (int)(volume * 100) + "%");
    }

    public double getVolume() { return volume; }

    // =========================================================================
    // CLEANUP
    // =========================================================================

    public void dispose() {
        // After this, playEvent finds no clip for any name and plays nothing, because loading runs
        // only in the constructor. Per-name flags go back to the default on, while masterEnabled
        // and volume keep their values.
        clipCache.clear();
        eventEnabled.clear();
        System.out.println("✅ SoundManager disposed");
    }
}
