/*
 * Builds a radio-button list of interface languages, translates its own labels into the current
 * language, and passes the chosen code to LanguageService. Two static tables drive it: label texts
 * keyed by language code, and an insertion-ordered map from code to English and native names that
 * sets the button order. Each button carries its language code as user data, and that code is what
 * the public methods read back. initialize has to run before getSelectedLanguage,
 * isSelectedLanguageRTL or saveLanguagePreference, because they use the toggle group it creates.
 */
package com.zalronix.controller;

import com.zalronix.service.LanguageService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Controller for Language Selection Dialog
 * ═══════════════════════════════════════════════════════════════
 * Manages 8-language selection
 * ✅ Using LanguageService to save language
 * ═══════════════════════════════════════════════════════════════
 */
public class LanguageSelectionDialogController {

    // ═══════════════════════════════════════════════════════════════
    // FXML Controls
    // ═══════════════════════════════════════════════════════════════

    @FXML
    private VBox languageListBox; // Container for radio buttons

    /**
     * Like the other labels, this one may be absent from the view; initialize sets its text only
     * when it was injected.
     */
    @FXML
    private Label titleLabel;

    @FXML
    private Label descriptionLabel;

    @FXML
    private Label warningLabel;

    // ═══════════════════════════════════════════════════════════════
    // Data
    // ═══════════════════════════════════════════════════════════════

    private ToggleGroup languageGroup;

    // ✅ لغات الواجهة المترجمة (نصوص اللغات فقط)
    private static final Map<String, Map<String, String>> DIALOG_TRANSLATIONS = new HashMap<>();

    // ✅ قاموس اللغات
    private static final Map<String, LanguageInfo> LANGUAGES;

    static {
        // English
        Map<String, String> en = new HashMap<>();
        // Each language must define the keys "title", "description" and "warning", because
        // initialize looks up exactly these three.
        en.put("title", "Select Language");
        en.put("description", "Choose your preferred language for the platform interface.");
        en.put("warning", "Platform will apply changes immediately");
        // English is also the fallback set when the current language has no entry here.
        DIALOG_TRANSLATIONS.put("en", en);

        // Arabic
        Map<String, String> ar = new HashMap<>();
        ar.put("title", "اختيار اللغة");
        ar.put("description", "اختر لغتك المفضلة لواجهة المنصة.");
        ar.put("warning", "سيتم تطبيق التغييرات فوراً");
        DIALOG_TRANSLATIONS.put("ar", ar);

        // Turkish
        Map<String, String> tr = new HashMap<>();
        tr.put("title", "Dil Seçin");
        tr.put("description", "Platform arayüzü için tercih ettiğiniz dili seçin.");
        tr.put("warning", "Platform değişiklikleri hemen uygulayacak");
        DIALOG_TRANSLATIONS.put("tr", tr);

        // French
        Map<String, String> fr = new HashMap<>();
        fr.put("title", "Sélectionner la langue");
        fr.put("description", "Choisissez votre langue préférée pour l'interface de la plateforme.");
        fr.put("warning", "La plateforme appliquera les modifications immédiatement");
        DIALOG_TRANSLATIONS.put("fr", fr);

        // German
        Map<String, String> de = new HashMap<>();
        de.put("title", "Sprache auswählen");
        de.put("description", "Wählen Sie Ihre bevorzugte Sprache für die Plattformoberfläche.");
        de.put("warning", "Die Plattform wendet Änderungen sofort an");
        DIALOG_TRANSLATIONS.put("de", de);

        // Spanish
        Map<String, String> es = new HashMap<>();
        es.put("title", "Seleccionar idioma");
        es.put("description", "Elija su idioma preferido para la interfaz de la plataforma.");
        es.put("warning", "La plataforma aplicará los cambios inmediatamente");
        DIALOG_TRANSLATIONS.put("es", es);

        // Russian
        Map<String, String> ru = new HashMap<>();
        ru.put("title", "Выбрать язык");
        ru.put("description", "Выберите предпочитаемый язык для интерфейса платформы.");
        ru.put("warning", "Платформа применит изменения немедленно");
        DIALOG_TRANSLATIONS.put("ru", ru);

        // Hindi
        Map<String, String> hi = new HashMap<>();
        hi.put("title", "भाषा चुनें");
        hi.put("description", "प्लेटफ़ॉर्म इंटरफ़ेस के लिए अपनी पसंदीदा भाषा चुनें।");
        hi.put("warning", "प्लेटफ़ॉर्म तुरंत बदलाव लागू करेगा");
        DIALOG_TRANSLATIONS.put("hi", hi);

        // قاموس اللغات مع الأسماء بلغاتها الأصلية
        LANGUAGES = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the buttons always appear in the order of these
        // put calls, English first.
        LANGUAGES.put("en", new LanguageInfo("English", "English", false));
        // Arabic is the only entry whose third argument is true.
        LANGUAGES.put("ar", new LanguageInfo("Arabic", "العربية", true));
        LANGUAGES.put("tr", new LanguageInfo("Turkish", "Türkçe", false));
        LANGUAGES.put("fr", new LanguageInfo("French", "Français", false));
        LANGUAGES.put("de", new LanguageInfo("German", "Deutsch", false));
        LANGUAGES.put("es", new LanguageInfo("Spanish", "Español", false));
        LANGUAGES.put("ru", new LanguageInfo("Russian", "Русский", false));
        LANGUAGES.put("hi", new LanguageInfo("Hindi", "हिन्दी", false));
    }

    /**
     * معلومات اللغة
     */
    private static class LanguageInfo {
        /**
         * Filled only by the constructor; initialize reads the two names to build each button's
         * label.
         */
        String englishName;
        String nativeName;
        boolean isRTL;

        LanguageInfo(String englishName, String nativeName, boolean isRTL) {
            this.englishName = englishName;
            this.nativeName = nativeName;
            this.isRTL = isRTL;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Initialization
    // ═══════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // Console banner that starts the dialog's startup log.
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🌍 Language Dialog - 8 Languages Available");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // الحصول على اللغة الحالية من LanguageService
        String currentLang = LanguageService.getInstance().getCurrentLanguage();
        // The current code comes from LanguageService and decides both the label language and
        // which button starts selected.
        System.out.println("✅ Current language: " + currentLang);

        // تطبيق الترجمات
        Map<String, String> texts = DIALOG_TRANSLATIONS.getOrDefault(currentLang, DIALOG_TRANSLATIONS.get("en"));
        // A code with no translation entry falls back to the English texts, so an unknown code
        // like "ja" shows English labels.
        if (titleLabel != null) {
            titleLabel.setText(texts.get("title"));
        }
        if (descriptionLabel != null) {
            descriptionLabel.setText(texts.get("description"));
        }
        if (warningLabel != null) {
            warningLabel.setText(texts.get("warning"));
        }

        // Create toggle group for radio buttons
        languageGroup = new ToggleGroup();

        // Add all languages as radio buttons
        for (Map.Entry<String, LanguageInfo> entry : LANGUAGES.entrySet()) {
            // One button per LANGUAGES entry, built in map order and appended to the container in
            // that order.
            String code = entry.getKey();
            LanguageInfo info = entry.getValue();

            // Create radio button
            RadioButton radioButton = new RadioButton();
            // Sharing one ToggleGroup makes the buttons mutually exclusive, so at most one
            // language is selected.
            radioButton.setToggleGroup(languageGroup);
            // Stores the language code on the button; getSelectedLanguage reads this value back.
            radioButton.setUserData(code);

            // Format: "English (English)" or "Arabic (العربية)"
            String displayText = String.format("%s (%s)", info.englishName, info.nativeName);
            // The label gives the English name with the native name in brackets.
            radioButton.setText(displayText);
            // Base style, which the exit handler restores as well.
            radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333;");

            // Hover effect
            radioButton.setOnMouseEntered(e -> {
                // Hover shading applies only to unselected buttons; a selected button keeps
                // whatever style it had.
                if (!radioButton.isSelected()) {
                    radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333; -fx-background-color: #F5F5F5;");
                }
            });

            radioButton.setOnMouseExited(e -> {
                // Leaving the button restores the base style, again only when it is not selected.
                if (!radioButton.isSelected()) {
                    radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333;");
                }
            });

            // Select current language
            if (code.equals(currentLang)) {
                // If the current code matches no entry, no button starts selected.
                radioButton.setSelected(true);
            }

            // Buttons are appended, so the container is expected to start empty for the list to
            // show each language once.
            languageListBox.getChildren().add(radioButton);
        }

        // Logs how many languages were loaded, which is always the size of LANGUAGES.
        System.out.println("✅ " + LANGUAGES.size() + " languages loaded");
    }

    // ═══════════════════════════════════════════════════════════════
    // Public Methods
    // ═══════════════════════════════════════════════════════════════

    public String getSelectedLanguage() {
        // With nothing selected, for example when the current language matched no button, the
        // method returns "en".
        if (languageGroup.getSelectedToggle() != null) {
            return (String) languageGroup.getSelectedToggle().getUserData();
        }
        return "en";
    }

    /**
     * Check if RTL language is selected
     */
    public boolean isSelectedLanguageRTL() {
        String lang = getSelectedLanguage();
        // The RTL answer comes from LanguageService for the selected code, not from the flag
        // stored in LanguageInfo.
        return LanguageService.getInstance().isRTL(lang);
    }

    /**
     * Save language preference
     * ✅ يستدعي LanguageService.setLanguage()
     */
    public void saveLanguagePreference() {
        // Uses the same selection rule as getSelectedLanguage, so no selection saves "en".
        String lang = getSelectedLanguage();

        // Console banner around the save log lines.
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("💾 saveLanguagePreference() called");
        System.out.println("Selected language: " + lang);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // ✅ تعيين اللغة عبر LanguageService
        LanguageService.getInstance().setLanguage(lang);

        // Logged after setLanguage returns, so it does not appear if that call throws.
        System.out.println("✅ Language change triggered via LanguageService");
    }
}
