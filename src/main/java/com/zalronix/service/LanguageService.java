package com.zalronix.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import com.zalronix.chartdata.Translations;

/**
 * The terminal's current UI language. The choice is kept in Preferences across restarts; the
 * string tables themselves live in chartdata/Translations. Listeners (the main window) are told
 * when the language changes so they can relabel themselves.
 */
public class LanguageService {

    private static final String PREF_KEY = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    private static LanguageService instance;

    private final Preferences prefs = Preferences.userNodeForPackage(LanguageService.class);
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private String currentLanguage;

    private LanguageService() {
        currentLanguage = prefs.get(PREF_KEY, DEFAULT_LANGUAGE);
    }

    public static synchronized LanguageService getInstance() {
        if (instance == null) {
            instance = new LanguageService();
        }
        return instance;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /** Stores the language and tells the listeners; null or blank means English. */
    public void setLanguage(String language) {
        String lang = (language == null || language.isBlank()) ? DEFAULT_LANGUAGE : language;
        currentLanguage = lang;
        prefs.put(PREF_KEY, lang);
        JournalService.getInstance().logInfo("SYSTEM", "Language changed: " + lang);
        for (Consumer<String> listener : listeners) {
            listener.accept(lang);
        }
    }

    public boolean isRTL(String language) {
        return Translations.isRTL(language);
    }

    public boolean isRTL() {
        return isRTL(currentLanguage);
    }

    /** The text for a key in the current language (the key itself when no entry exists). */
    public String translate(String key) {
        return Translations.translate(currentLanguage, key);
    }

    public void addLanguageChangeListener(Consumer<String> listener) {
        listeners.add(listener);
    }
}
