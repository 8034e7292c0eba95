/*
 * Checks the LanguageService singleton's language switching. A listener added to it hears each
 * change, and Arabic turns on RTL and translates File to something else. A blank code falls back
 * to en, and Turkish gives its own words for six quote and file labels.
 */
package com.zalronix.service;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Switching the UI language: listeners are told, RTL follows the language, blank means English. */
class LanguageServiceTest {

    @Test
    void setLanguageNotifiesAndTranslatesAndFallsBackToEnglish() {
        LanguageService service = LanguageService.getInstance();
        List<String> told = new ArrayList<>();
        service.addLanguageChangeListener(told::add);

        service.setLanguage("ar");
        assertEquals("ar", service.getCurrentLanguage());
        assertTrue(service.isRTL());
        assertNotEquals("File", service.translate("File"));

        // A single space counts as blank, so the language becomes en and the listener hears en
        // after ar.
        service.setLanguage(" ");
        assertEquals("en", service.getCurrentLanguage());
        assertFalse(service.isRTL());
        assertEquals("File", service.translate("File"));
        assertEquals(List.of("ar", "en"), told);
    }

    @Test
    void turkishKeepsItsQuoteAndFileLabels() {
        LanguageService service = LanguageService.getInstance();
        try {
            service.setLanguage("tr");
            assertEquals(List.of("Alış", "Satış", "Fark", "Yenile", "Yeniden Yükle", "Yazdır"),
                    List.of("Bid", "Ask", "Spread", "Refresh", "Reload", "Print").stream().map(service::translate).toList());
        } finally {
            // The finally block puts English back, because the service is one shared instance that
            // other tests use too.
            service.setLanguage("en");
        }
    }
}
