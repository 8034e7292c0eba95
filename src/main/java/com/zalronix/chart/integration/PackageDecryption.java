package com.zalronix.chart.integration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desktop Package Decryption
 * 
 * Strategy:
 * 1. Extract the Base64 text between the header and footer markers
 * 2. Remove obfuscation padding (24 chars between 4000-char chunks)
 * 3. Decode Base64 -> raw encrypted bytes
 * 4. Decrypt with Broker Key (Base64 decoded) - AES/GCM
 */
public class PackageDecryption {

    // Algorithm constants
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;
    private static final int IV_LENGTH = 12;
    
    // Package markers
    private static final String PACKAGE_MAGIC = "";
    private static final String TEXT_HEADER_MARKER = "";
    
    // Obfuscation constants
    private static final int CHUNK_SIZE = 1000;
    private static final int PADDING_INTERVAL = 3000;
    private static final int PADDING_SIZE = 24;

    /**
     * Decrypt the whole package
     * @param packageBytes - the .zalronix file bytes
     * @param key - the Broker Key (Base64 encoded, 32 bytes when decoded)
     * @param brokerId - broker ID, only logged
     */
    public static byte[] decryptWholePackage(byte[] packageBytes, String key, Long brokerId) throws Exception {
        System.out.println("🔓 Starting package decryption (v3.5 - FINAL)...");
        System.out.println("📦 Package size: " + packageBytes.length + " bytes");
        System.out.println("🏢 Broker ID: " + brokerId);

        // Extract encrypted payload from binary package
        byte[] encryptedPayload;
        if (isBinaryPackage(packageBytes)) {
            System.out.println("✅ Binary Package Format detected");
            encryptedPayload = extractFromBinaryPackage(packageBytes);
        } else {
            encryptedPayload = packageBytes;
        }
        
        if (encryptedPayload == null || encryptedPayload.length == 0) {
            throw new Exception("Failed to extract encrypted data");
        }
        
        System.out.println("📊 Encrypted payload: " + encryptedPayload.length + " bytes");
        
        // =====================================================
        // SIMPLE APPROACH: Try decryption methods
        // =====================================================
        
        // Method 1: Key is Base64 -> decode to 32 bytes -> AES key
        try {
            System.out.println("🔑 Decrypting with Broker Key (Base64)...");
            return decryptWithBase64Key(encryptedPayload, key);
        } catch (Exception e1) {
            System.out.println("⚠️ Broker Key failed: " + e1.getMessage());
        }
        
        // Method 2: SHA-256 hash of key string
        try {
            System.out.println("🔑 Trying SHA-256 hash key...");
            return decryptWithHashKey(encryptedPayload, key);
        } catch (Exception e2) {
            System.out.println("⚠️ Hash key failed: " + e2.getMessage());
        }
        
        // Method 3: Direct key string bytes
        try {
            System.out.println("🔑 Trying direct string key...");
            return decryptWithStringKey(encryptedPayload, key);
        } catch (Exception e3) {
            System.out.println("⚠️ String key failed: " + e3.getMessage());
        }
        
        throw new Exception("Failed to decrypt with all methods");
    }

    /**
     * Check if this is our binary package format
     */
    private static boolean isBinaryPackage(byte[] data) {
        if (data == null || data.length < 10) return false;
        String header = new String(data, 0, 5, StandardCharsets.UTF_8);
        return PACKAGE_MAGIC.equals(header);
    }

    /**
     * Extract Base64 payload from binary package and remove obfuscation.
     * The obfuscated Base64 text lies between the header line and the footer marker.
     */
    private static byte[] extractFromBinaryPackage(byte[] data) throws Exception {
        System.out.println("📂 Extracting from binary package...");
        
        String dataAsString = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        
        // Find start marker position
        int headerStart = dataAsString.indexOf(TEXT_HEADER_MARKER);
        if (headerStart == -1) {
            throw new Exception("No header found");
        }
        
        System.out.println("📍 Header at: " + headerStart);
        
        String remaining = dataAsString.substring(headerStart);
        int firstNewline = remaining.indexOf('\n');
        System.out.println("📝 Header: " + remaining.substring(0, Math.min(60, firstNewline)));
        
        // Find end marker
        int footerStart = remaining.indexOf("END_");
        if (footerStart == -1) {
            throw new Exception("No footer found");
        }
        
        System.out.println("📝 Footer found");
        
        // =====================================================
        // SDK SIMPLE APPROACH:
        // Extract raw obfuscated Base64 from text, remove padding, then decode
        // =====================================================
        
        // Step 1: Extract raw text between header and footer
        String navigatedText = remaining.substring(firstNewline + 1, 
                remaining.indexOf("END_"));
        
        // Clean up any newlines
        String obfuscatedBase64 = navigatedText.replace("\n", "").replace("\r", "");
        System.out.println("📊 Obfuscated Base64: " + obfuscatedBase64.length() + " chars");
        
        // Step 2: Remove obfuscation padding
        String cleanBase64 = removeObfuscation(obfuscatedBase64);
        System.out.println("📊 Clean Base64: " + cleanBase64.length() + " chars");
        
        // Step 3: Decode to raw encrypted bytes
        byte[] rawEncrypted = Base64.getDecoder().decode(cleanBase64);
        System.out.println("✅ Decoded: " + rawEncrypted.length + " bytes");
        
        return rawEncrypted;
    }
    
    /**
     * Remove obfuscation padding from Base64 string
     * Takes chunks of 4000 chars, skipping 24 chars (padding) between them
     */
    private static String removeObfuscation(String obfuscatedBase64) {
        System.out.println("🔧 Removing obfuscation padding...");
        
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int paddingRemoved = 0;
        String data = obfuscatedBase64;
        
        // First chunk is always real data
        int firstChunkSize = Math.min(4000, data.length());
        result.append(data.substring(0, firstChunkSize));
        pos = firstChunkSize;
        
        // Process remaining data: skip padding, then take next chunk
        while (pos < data.length()) {
            // Try to skip padding (24 chars)
            if (pos + PADDING_SIZE <= data.length()) {
                String possiblePadding = data.substring(pos, pos + PADDING_SIZE);
                System.out.println("   Skipping padding at " + pos + ": " + possiblePadding.substring(0, Math.min(10, possiblePadding.length())) + "...");
                pos += PADDING_SIZE;
                paddingRemoved++;
            }
            
            // Take next chunk of real data (4000 chars)
            int chunkSize = Math.min(4000, data.length() - pos);
            if (chunkSize > 0) {
                result.append(data.substring(pos, pos + chunkSize));
                pos += chunkSize;
            }
        }
        
        System.out.println("   Removed " + paddingRemoved + " padding(s)");
        return result.toString();
    }

    /**
     * Method 1: Decrypt with Base64-decoded key
     * Key string is Base64 -> decode to 32 bytes -> AES key
     */
    private static byte[] decryptWithBase64Key(byte[] data, String keyString) throws Exception {
        // Decode Base64 key -> 32 bytes
        byte[] keyBytes = Base64.getDecoder().decode(keyString);
        System.out.println("✅ Key decoded: " + keyBytes.length + " bytes");
        
        if (keyBytes.length != 32) {
            System.out.println("⚠️ Key length " + keyBytes.length + " != 32, adjusting...");
            byte[] adjustedKey = new byte[32];
            System.arraycopy(keyBytes, 0, adjustedKey, 0, Math.min(keyBytes.length, 32));
            keyBytes = adjustedKey;
        }
        
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        
        // Extract IV and ciphertext
        if (data.length < 12 + 16) {
            throw new Exception("Data too short: " + data.length);
        }
        
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byte[] iv = new byte[12];
        byteBuffer.get(iv);
        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);
        
        System.out.println("" + iv.length + " bytes, Ciphertext: " + ciphertext.length + " bytes");
        
        // Decrypt
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
        
        byte[] decrypted = cipher.doFinal(ciphertext);
        System.out.println("✅ Decrypted: " + decrypted.length + " bytes");
        
        return processDecryptedData(decrypted);
    }
    
    /**
     * Process decrypted data - may be JSON, GZIP, or Base64
     */
    private static byte[] processDecryptedData(byte[] decrypted) throws Exception {
        // Check if direct JSON
        String preview = new String(decrypted, 0, Math.min(100, decrypted.length), StandardCharsets.UTF_8);
        System.out.println("📝 Decrypted preview: " + preview.substring(0, Math.min(50, preview.length())) + "...");
        
        if (preview.trim().startsWith("{")) {
            System.out.println("✅ Direct JSON");
            return decrypted;
        }
        
        // GZIP magic bytes: 1F 8B
        if (decrypted.length > 2 && decrypted[0] == 0x1F && decrypted[1] == (byte)0x8B) {
            System.out.println("✅ GZIP compressed");
            return decompressGzip(decrypted);
        }
        
        // Check if Base64
        String s = new String(decrypted, StandardCharsets.UTF_8).trim();
        if (isValidBase64(s)) {
            System.out.println("✅ Base64 encoded content");
            byte[] b64Decoded = Base64.getDecoder().decode(s);
            System.out.println("   Decoded: " + b64Decoded.length + " bytes");
            
            // Check if GZIP
            if (b64Decoded.length > 2 && b64Decoded[0] == 0x1F && b64Decoded[1] == (byte)0x8B) {
                System.out.println("   Content is GZIP");
                return decompressGzip(b64Decoded);
            }
            
            // Check if JSON
            String decodedPrev = new String(b64Decoded, StandardCharsets.UTF_8);
            if (decodedPrev.trim().startsWith("{")) {
                System.out.println("   Content is JSON");
                return b64Decoded;
            }
            
            // Maybe it needs another pass - return as is
            return b64Decoded;
        }
        
        // Return as-is
        return decrypted;
    }
    
    private static boolean isValidBase64(String str) {
        if (str == null || str.length() < 20) return false;
        return str.matches("");
    }
    
    /**
     * Method 3: Decrypt with direct string bytes as key
     */
    private static byte[] decryptWithStringKey(byte[] data, String keyString) throws Exception {
        // Use key string directly as bytes, pad/truncate to 32
        byte[] keyBytes = new byte[32];
        byte[] strBytes = keyString.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(strBytes, 0, keyBytes, 0, Math.min(strBytes.length, 32));
        
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byte[] iv = new byte[12];
        byteBuffer.get(iv);
        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);
        
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        
        byte[] decrypted = cipher.doFinal(ciphertext);
        return processDecryptedData(decrypted);
    }
    
    /**
     * Method 2: Decrypt with SHA-256 hash of key string
     */
    private static byte[] decryptWithHashKey(byte[] data, String keyString) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = digest.digest(keyString.getBytes(StandardCharsets.UTF_8));
        
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byte[] iv = new byte[12];
        byteBuffer.get(iv);
        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);
        
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        
        byte[] decrypted = cipher.doFinal(ciphertext);
        return processDecryptedData(decrypted);
    }

    /**
     * Decompress GZIP data
     */
    private static byte[] decompressGzip(byte[] data) throws Exception {
        System.out.println("📦 Decompressing GZIP (" + data.length + " bytes)...");
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gis = new GZIPInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[4096];
        int len;
        while ((len = gis.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
        }
        gis.close();
        baos.close();
        
        byte[] result = baos.toByteArray();
        System.out.println("✅ Decompressed: " + result.length + " bytes");
        return result;
    }
    
    /**
     * Overload without brokerId
     */
    public static byte[] decryptWholePackage(byte[] packageBytes, String key) throws Exception {
        return decryptWholePackage(packageBytes, key, 5L);
    }
}
