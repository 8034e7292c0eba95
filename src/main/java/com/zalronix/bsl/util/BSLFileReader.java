package com.zalronix.bsl.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public class BSLFileReader {

    public static String readFile(File file) {
        return readFile(file.toPath());
    }

    @SneakyThrows
    public static String readFile(Path path) {
        // The whole file is held in memory and then decoded. Checked I/O exceptions propagate
        // unchecked because of @SneakyThrows, so callers see no declared exception.
        byte[] bytes = Files.readAllBytes(path);
        return decodeBytes(bytes);
    }

    public static String decodeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";

        String result;

        // Détection UTF-16 LE (BOM: FF FE)
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            result = new String(bytes, java.nio.charset.StandardCharsets.UTF_16LE);
            // Retirer le BOM si présent (U+FEFF)
            if (result.length() > 0 && result.charAt(0) == '\uFEFF') {
                result = result.substring(1);
            }
        }
        // Détection UTF-16 BE (BOM: FE FF)
        else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            result = new String(bytes, java.nio.charset.StandardCharsets.UTF_16BE);
            if (result.length() > 0 && result.charAt(0) == '\uFEFF') {
                result = result.substring(1);
            }
        }
        // Détection UTF-8 BOM (EF BB BF)
        else if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            result = new String(bytes, 3, bytes.length - 3, java.nio.charset.StandardCharsets.UTF_8);
        }
        // Pas de BOM au début — chercher un BOM UTF-16 plus loin (jusqu'à 2000 bytes)
        else {
            int bomPos = findUTF16BOM(bytes);
            // The scan below reaches up to byte 2000, but only a marker found within the first
            // 1000 bytes switches to split decoding. Position 0 is already handled by the BOM
            // checks above.
            if (bomPos > 0 && bomPos < 1000) {
                // Le fichier commence en UTF-8/ASCII, puis contenu UTF-16 après le BOM
                // Stratégie : décoder le préambule en UTF-8, le contenu à partir du BOM en UTF-16
                String prefix = new String(bytes, 0, bomPos, java.nio.charset.StandardCharsets.UTF_8);
                byte[] utf16Portion = new byte[bytes.length - bomPos];
                System.arraycopy(bytes, bomPos, utf16Portion, 0, utf16Portion.length);
                // UTF_16 reads the FF FE marker itself, so this part is decoded little-endian and
                // the marker is consumed. The prefix before it is taken as UTF-8.
                String utf16Decoded = new String(utf16Portion, java.nio.charset.StandardCharsets.UTF_16);
                result = prefix + utf16Decoded;
            }
            // Pas de BOM du tout ? Détecter les null bytes entrelacés (UTF-16 sans BOM)
            else if (hasFrequentNullBytes(bytes)) {
                // With no BOM, frequent zero bytes are read as little-endian only. Big-endian text
                // without a BOM also lands here.
                result = new String(bytes, java.nio.charset.StandardCharsets.UTF_16LE);
            }
            else {
                // UTF-8 par défaut
                result = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            }
        }

        // Nettoyage final
        return result.replace("\0", "")
                .replace("\r\n", "\n")
                .replace("\r", "\n");
    }

    /**
     * Cherche le BOM UTF-16 LE (FF FE) dans les premiers 2000 bytes
     */
    private static int findUTF16BOM(byte[] bytes) {
        // The limit keeps i + 1 inside the array. Starting at 1 skips a marker at offset 0.
        int limit = Math.min(bytes.length - 1, 2000);
        for (int i = 1; i < limit; i++) {
            if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xFE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Détecte si le fichier contient beaucoup de null bytes intercalés (signe d'UTF-16 sans BOM)
     */
    private static boolean hasFrequentNullBytes(byte[] bytes) {
        int nullCount = 0;
        // Only the first 200 bytes are sampled. For 200 bytes the threshold is 200 / 5 = 40, so 41
        // or more zeros count as UTF-16. Inputs under 5 bytes give a threshold of 0, so a single
        // zero is enough.
        int checkLength = Math.min(bytes.length, 200);
        for (int i = 0; i < checkLength; i++) {
            if (bytes[i] == 0) nullCount++;
        }
        // Si plus de 20% sont des null → probablement UTF-16
        return nullCount > checkLength / 5;
    }

    /**
     * Détecte automatiquement le type du fichier (script, indicator, expert)
     */
    public static String detectFileType(String content) {
        if (content == null) return "unknown";
        // Matching is case-insensitive substring search, so keywords inside comments or strings
        // also count. The order of the checks decides ties: indicator wins over expert, and expert
        // wins over script.
        String lower = content.toLowerCase();

        if (lower.contains("#property indicator_") || lower.contains("oncalculate")
                || lower.contains("setindexbuffer") || lower.contains("indicatorbuffers")) {
            return "indicator";
        }
        if (lower.contains("ordersend") || lower.contains("orderclose")
                || lower.contains("ordermodify") || (lower.contains("#property copyright") && lower.contains("ontick"))) {
            return "expert";
        }
        if (lower.contains("void onstart()") || lower.contains("int onstart()")) {
            return "script";
        }
        return "unknown";
    }
}
