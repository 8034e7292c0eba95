/*
 * Finds an encrypted integration package among classpath resources, decrypts it with a broker
 * secret and a broker ID through PackageDecryption, and turns the decrypted text into a
 * string-keyed map. readPackageFile supplies the raw bytes, and decryptWholePackage turns them
 * into UTF-8 text. parsePackageContent then chooses direct JSON, Base64 or recovery parsing, all
 * of which end in parseDirectJson and the shared Gson instance. loadPackage finds the broker ID in
 * a header marker or by trying candidate IDs in order, while loadPackageWithBrokerId uses the
 * caller's ID. validatePackage, getField and getBrokerId read the resulting map, and both loaders
 * write the broker ID into it when the package has none.
 */
package com.zalronix.chart.integration;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class IntegrationPackageLoader {

    /**
     * Shared by every JSON parse; when Gson parses into Map<String, Object>, JSON numbers arrive
     * as Double, which is why getBrokerId and getField must cope with values like 42.0.
     */
    private final Gson gson = new Gson();

    /**
     * Checks the classpath before the filesystem, so a resource of the same name is reported
     * first; any exception while probing gives false instead of propagating. readPackageFile reads
     * only classpath resources, so a package found here only on the filesystem is not one it will
     * load.
     */
    public boolean packageExists(String packagePath) {
        try {
            InputStream resource = getClass().getClassLoader().getResourceAsStream(packagePath);
            if (resource != null) {
                // The stream is closed at once because only the resource's presence matters here.
                resource.close();
                System.out.println("\u2705 Package found in resources: " + packagePath);
                return true;
            }

            if (Files.exists(Paths.get(packagePath))) {
                System.out.println("\u2705 Package found in filesystem: " + packagePath);
                return true;
            }

            System.out.println("\u274c Package not found: " + packagePath);
            return false;
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Error checking package: " + e.getMessage());
            return false;
        }
    }
    /**
     * Always returns null; the broker ID comes from the caller, the package header or the
     * candidate list in loadPackage.
     */
    private Long extractBrokerIdFromFilename(String fileName) {
        try {
            // The broker ID is not taken from the file name
            System.out.println("\ud83d\udcdd Note: Broker ID should be embedded in package content");
            return null;

        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Decrypts with the caller's broker ID alone, with no header lookup and no retry; any failure
     * in reading, decrypting or parsing is logged and rethrown as a RuntimeException that wraps
     * the cause.
     */
    public Map<String, Object> loadPackageWithBrokerId(String packagePath, Long brokerId) {
        try {
            System.out.println("\ud83d\udce6 Loading encrypted integration package with Broker ID: " + brokerId);

            byte[] packageBytes = readPackageFile(packagePath);
            System.out.println("\u2705 Loaded: " + packageBytes.length + " bytes");

            String brokerSecret = getBrokerSecret();
            System.out.println("\ud83d\udd11 Using broker secret: ***");

            // Decrypt with provided broker ID
            System.out.println("\ud83d\udd13 Decrypting with Broker ID: " + brokerId);
            byte[] decryptedBytes = PackageDecryption.decryptWholePackage(
                    packageBytes, brokerSecret, brokerId
            );
            System.out.println("\u2705 Package decrypted successfully!");

            // Decrypted bytes are read as UTF-8; a leading byte order mark survives this step and
            // is stripped later in parsePackageContent.
            String packageJson = new String(decryptedBytes, StandardCharsets.UTF_8);

            System.out.println("\ud83d\udcc4 JSON length: " + packageJson.length() + " characters");

            Map<String, Object> packageData = parsePackageContent(packageJson);
            System.out.println("\u2705 Package parsed: " + packageData.size() + " fields");

            // Add broker ID to the data
            if (!packageData.containsKey("brokerId")) {
                // A brokerId already in the package is kept, so the returned value can differ from
                // the argument; one added here is a Long, while a parsed one is a Double.
                packageData.put("brokerId", brokerId);
            }

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("\u2705 Decryption successful with Broker ID: " + brokerId);
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            return packageData;

        } catch (Exception e) {
            System.err.println("\u274c Failed to load package with Broker ID " + brokerId + ": " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Package loading failed with Broker ID " + brokerId, e);
        }
    }

    /**
     * Tries three sources of the broker ID in turn: a marker in the raw header, then the
     * configured ID, then a fixed list, with the first successful decrypt-and-parse winning. Every
     * failure, including running out of candidates, ends as RuntimeException "Package loading
     * failed".
     */
    public Map<String, Object> loadPackage(String packagePath) {
        try {
            System.out.println("\ud83d\udce6 Loading encrypted integration package: " + packagePath);
            byte[] packageBytes = readPackageFile(packagePath);
            System.out.println("\u2705 Loaded: " + packageBytes.length + " bytes");

            String brokerSecret = getBrokerSecret();
            System.out.println("\ud83d\udd11 Using broker secret: ***");

            // The header is scanned before any decryption; a null result sends control to the
            // candidate loop below.
            Long actualBrokerId = extractBrokerIdFromPackage(packageBytes);

            if (actualBrokerId != null) {
                System.out.println("\ud83c\udfe2 Broker ID found in package metadata: " + actualBrokerId);

                // Now decrypt with the correct full key
                System.out.println("\ud83d\udd13 Decrypting with broker secret and ID: " + actualBrokerId);
                byte[] decryptedBytes = PackageDecryption.decryptWholePackage(
                        packageBytes, brokerSecret, actualBrokerId
                );

                System.out.println("\u2705 Package decrypted successfully!");

                String packageJson = new String(decryptedBytes, StandardCharsets.UTF_8);
                System.out.println("\ud83d\udcc4 JSON length: " + packageJson.length() + " characters");

                Map<String, Object> packageData = parsePackageContent(packageJson);
                System.out.println("\u2705 Package parsed: " + packageData.size() + " fields");

                // Add broker ID to data if not present
                if (!packageData.containsKey("brokerId")) {
                    packageData.put("brokerId", actualBrokerId);
                }

                return packageData;
            }

            // FALLBACK: If we can't extract broker ID, try known IDs
            System.out.println("\u26a0\ufe0f No broker ID in metadata - trying known IDs...");

            // Build list of known broker IDs
            List<Long> knownBrokerIds = new ArrayList<>();

            // Try configured broker ID first
            long configBrokerId = ServerConfig.getInstance().getBrokerId();
            // The configured ID is used only when positive. Example: a configured 3 gives the
            // order 3, 1, 2, 5, and a configured 0 gives 1, 2, 3, 5.
            if (configBrokerId > 0) {
                knownBrokerIds.add(configBrokerId);
            }

            // Then try common IDs
            long[] commonIds = {1L, 2L, 3L, 5L};
            for (long id : commonIds) {
                // Autoboxing lets contains compare by value, so a configured ID that is also a
                // common ID is tried only once.
                if (!knownBrokerIds.contains(id)) {
                    knownBrokerIds.add(id);
                }
            }

            // Try each broker ID
            for (Long brokerId : knownBrokerIds) {
                // Each attempt catches its own exception, so a failed decryption or parse moves on
                // to the next ID. The first ID for which both steps succeed is returned.
                try {
                    System.out.println("\ud83d\udd13 Trying Broker ID: " + brokerId);
                    byte[] decryptedBytes = PackageDecryption.decryptWholePackage(
                            packageBytes, brokerSecret, brokerId
                    );

                    System.out.println("\u2705 SUCCESS with Broker ID: " + brokerId);

                    String packageJson = new String(decryptedBytes, StandardCharsets.UTF_8);
                    Map<String, Object> packageData = parsePackageContent(packageJson);

                    // Add broker ID if not present
                    if (!packageData.containsKey("brokerId")) {
                        packageData.put("brokerId", brokerId);
                        System.out.println("\ud83d\udcdd Added brokerId to package data: " + brokerId);
                    }

                    System.out.println("\u2705 Package parsed: " + packageData.size() + " fields");

                    System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    System.out.println("\u2705 Decryption successful with Broker ID: " + brokerId);
                    System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                    return packageData;

                } catch (Exception e) {
                    System.out.println("   \u274c Failed with Broker ID " + brokerId + ": " + e.getMessage());
                    // Continue to next ID
                }
            }

            // Reached only when every candidate failed; the outer catch wraps this exception
            // again.
            throw new RuntimeException("Failed to decrypt package with any broker ID");

        } catch (Exception e) {
            System.err.println("\u274c Failed to load package: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Package loading failed", e);
        }
    }


    /**
     * Scans only packages longer than 100 bytes, decoding the first 100 as UTF-8 and checking the
     * markers in array order, using the first place each one appears. Example: a header holding
     * "BID:0042x" gives start just after "BID:", the digit run "0042" stops at 'x', and the result
     * is 42.
     */
    private Long extractBrokerIdFromPackage(byte[] packageBytes) {
        try {
            if (packageBytes.length > 100) {
                // Try reading first 100 bytes as potential header
                String header = new String(packageBytes, 0, 100, StandardCharsets.UTF_8);

                // Look for patterns like "BID:123" or similar
                String[] markers = {"BID:", "BROKER:", "broker_id:", "brokerId:"};
                for (String marker : markers) {
                    if (header.contains(marker)) {
                        int start = header.indexOf(marker) + marker.length();
                        // Caps the digit run at 10 characters and at the header end, so a longer
                        // run is cut to its first 10 digits, which always fits in a long.
                        int end = Math.min(start + 10, header.length());
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(header.charAt(i))) {
                                end = i;
                                break;
                            }
                        }
                        // When no digit follows the marker, end equals start and the next marker
                        // is tried.
                        if (end > start) {
                            String brokerIdStr = header.substring(start, end).trim();
                            try {
                                Long extractedId = Long.parseLong(brokerIdStr);
                                System.out.println("\u2705 Found Broker ID in header: " + extractedId);
                                return extractedId;
                            } catch (NumberFormatException e) {
                                // Not a valid number
                            }
                        }
                    }
                }
            }

            // Return null if we can't extract - will use fallback approach
            return null;

        } catch (Exception e) {
            // Ignore extraction errors - we'll use fallback
            System.out.println("\u26a0\ufe0f Could not extract broker ID from package header");
            return null;
        }
    }
    /**
     * Tries a fixed list of resource names in order, with the caller's path fourth, so a bundled
     * file under one of the first three names wins over packagePath. When none is found it falls
     * back to findAnyBsiFile. Any failure is rethrown with the message "Failed to read package".
     */
    private byte[] readPackageFile(String packagePath) {
        try {
            InputStream stream = null;

            System.out.println("\ud83d\udd0d Searching for integration package...");

            // Try multiple possible paths
            String[] tryPaths = {
                    "config/trading-platform/integration_package_c07e9825.bsi",
                    "integration_package_c07e9825.bsi",
                    "config/integration_package_c07e9825.bsi",
                    packagePath,  // Original path if provided
                    // Fallback to old names if they exist
                    "config/trading-platform/integration_package.bsi",
                    "config/trading-platform/package.bsi"
            };

            for (String path : tryPaths) {
                // A null path or the value "auto-detect" skips the caller's entry, leaving only
                // the fixed names and the directory search.
                if (path == null || path.equals("auto-detect")) continue;

                System.out.println("   Trying: " + path);
                stream = getClass().getClassLoader().getResourceAsStream(path);
                if (stream != null) {
                    System.out.println("   \u2705 Found: " + path);
                    // The whole package is read into memory because decryption works on the
                    // complete byte array.
                    byte[] bytes = stream.readAllBytes();
                    stream.close();
                    System.out.println("   \u2705 Loaded: " + bytes.length + " bytes");
                    return bytes;
                }
            }

            // If still not found, look through the resource directory
            System.out.println("   \ud83d\udd0d Searching for any .bsi file...");
            stream = findAnyBsiFile();

            if (stream == null) {
                // Thrown inside the try, so the caller sees it wrapped as "Failed to read package:
                // Package file not found".
                throw new RuntimeException("Package file not found");
            }

            System.out.println("   \u2705 Found .bsi file!");
            byte[] bytes = stream.readAllBytes();
            stream.close();
            return bytes;

        } catch (Exception e) {
            throw new RuntimeException("Failed to read package: " + e.getMessage(), e);
        }
    }
    /**
     * Returns an open stream that the caller must close, or null when the directory is missing,
     * sits inside a jar, cannot be listed or has no .bsi entry. Files.list gives no ordering, so
     * with several .bsi files the one picked is not fixed.
     */
    private InputStream findAnyBsiFile() {
        String directory = "config/trading-platform";

        try {
            // Try to list resources
            URL resourceUrl = getClass().getClassLoader().getResource(directory);

            if (resourceUrl == null) {
                return null;
            }

            System.out.println("   \ud83d\udcc2 Found directory: " + resourceUrl);

            // A jar: URL cannot be turned into a Path on the default filesystem, so jar runs rely
            // only on the direct names in readPackageFile.
            if (resourceUrl.getProtocol().equals("jar")) {
                System.out.println("   \u26a0\ufe0f Running from JAR - trying direct paths only");
                return null;
            }

            Path dirPath = Paths.get(resourceUrl.toURI());

            if (Files.exists(dirPath) && Files.isDirectory(dirPath)) {
                System.out.println("   \ud83d\udcc2 Listing files in: " + dirPath);

                // try-with-resources closes the directory listing, while the InputStream returned
                // for the chosen file stays open.
                try (Stream<Path> entries = Files.list(dirPath)) {
                // Because findFirst stops at the first match, peek logs only the entries visited
                // up to and including the chosen file.
                return entries
                        .peek(path -> System.out.println("      - " + path.getFileName()))
                        .filter(path -> path.toString().endsWith(".bsi"))
                        .findFirst()
                        .map(path -> {
                            try {
                                System.out.println("   \u2705 Found .bsi file: " + path.getFileName());
                                return Files.newInputStream(path);
                            } catch (Exception e) {
                                System.err.println("   \u274c Error reading: " + e.getMessage());
                                // Returning null from map gives an empty Optional, so orElse
                                // yields null and readPackageFile reports the package as not
                                // found.
                                return null;
                            }
                        })
                        .orElse(null);
                }
            }

            return null;

        } catch (Exception e) {
            System.err.println("   \u26a0\ufe0f Error searching directory: " + e.getMessage());
            return null;
        }
    }
    /**
     * Every decryption in this class uses this fixed value; no configuration is read.
     */
    private String getBrokerSecret() {
        // Main broker secret
        String secret = "BROKER_SECRET_PLACEHOLDER";
        System.out.println("\ud83d\udd11 Using broker secret: ***");
        return secret;
    }

    /**
     * Chooses a parser in order: trim, strip a byte order mark, then '{' means JSON, a Base64-only
     * character set means Base64, and anything else goes to recovery. trim does not remove U+FEFF,
     * so whitespace after a mark leaves the text not starting with '{', and recovery handles it.
     * Any exception becomes IllegalStateException "Failed to parse integration package".
     */
    private Map<String, Object> parsePackageContent(String packageContent) {
        try {
            System.out.println("\ud83d\udd0d Parsing package content...");
            System.out.println("\ud83d\udcdd Content length: " + packageContent.length() + " characters");

            // Show short preview
            String preview = packageContent.substring(0, Math.min(200, packageContent.length()));
            System.out.println("\ud83d\udcdd Content preview: " + preview);

            // Clean the content first
            String cleanedContent = packageContent.trim();

            // Remove Byte Order Mark if present
            if (cleanedContent.startsWith("\uFEFF")) {
                cleanedContent = cleanedContent.substring(1);
                System.out.println("\ud83e\uddf9 Removed BOM character");
            }

            if (cleanedContent.startsWith("{")) {
                System.out.println("\u2705 Detected JSON format");
                return parseDirectJson(cleanedContent);
            }

            // Check if it looks like Base64 (only alphanumeric, +, /, = and whitespace)
            if (cleanedContent.matches("^[A-Za-z0-9+/=\\s]+$")) {
                System.out.println("\u2705 Detected Base64 format");
                return parseBase64Json(cleanedContent);
            }

            // Otherwise try to recover embedded JSON
            System.out.println("\u26a0\ufe0f Unknown format, attempting recovery...");
            return attemptRecovery(cleanedContent);

        } catch (Exception e) {
            System.err.println("\u274c Critical parsing error: " + e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException("Failed to parse integration package", e);
        }
    }

    /**
     * Gson returns null for empty input, and "{}" gives an empty map; both are rejected. Only
     * JsonSyntaxException is translated here, and other exceptions propagate to
     * parsePackageContent.
     */
    private Map<String, Object> parseDirectJson(String json) {
        try {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> result = gson.fromJson(json, type);

            if (result == null || result.isEmpty()) {
                throw new IllegalStateException("Parsed JSON is null or empty");
            }

            System.out.println("\u2705 Successfully parsed as direct JSON");
            System.out.println("\ud83d\udcca Package contains " + result.size() + " fields");
            return result;

        } catch (JsonSyntaxException e) {
            System.err.println("\u274c Invalid JSON syntax: " + e.getMessage());
            throw new IllegalStateException("Invalid JSON format in package", e);
        }
    }

    /**
     * Whitespace is removed first because the basic decoder rejects it. A decoder
     * IllegalArgumentException becomes IllegalStateException, and an exception from
     * parseDirectJson passes through unchanged.
     */
    private Map<String, Object> parseBase64Json(String base64Content) {
        try {
            // Remove any whitespace
            String cleanBase64 = base64Content.replaceAll("\\s+", "");

            // Decode Base64
            byte[] decodedBytes = Base64.getDecoder().decode(cleanBase64);
            String decodedJson = new String(decodedBytes, StandardCharsets.UTF_8);

            System.out.println("\ud83d\udcdd Decoded from Base64, length: " + decodedJson.length());

            // Now parse the decoded JSON
            return parseDirectJson(decodedJson);

        } catch (IllegalArgumentException e) {
            System.err.println("\u274c Invalid Base64 encoding: " + e.getMessage());
            throw new IllegalStateException("Invalid Base64 format in package", e);
        }
    }

    /**
     * Strips every control character and then parses the text from the first '{' to the last '}'.
     * Example: "xx{"a":1}yy" yields {"a":1}. The stripping also removes tabs and newlines inside
     * JSON string values.
     */
    private Map<String, Object> attemptRecovery(String content) {
        System.out.println("\ud83d\udd27 Attempting content recovery...");

        // Try removing any invisible characters
        String recovered = content.replaceAll("\\p{Cc}", ""); // Remove control characters
        if (!recovered.equals(content)) {
            System.out.println("\ud83e\uddf9 Removed control characters");
            content = recovered;
        }

        // Try finding JSON within the content
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');

        // Also needs a '}' after the first '{'; otherwise the method throws.
        if (start >= 0 && end > start) {
            String extracted = content.substring(start, end + 1);
            System.out.println("\ud83d\udd27 Extracted JSON from position " + start + " to " + end);
            return parseDirectJson(extracted);
        }

        throw new IllegalStateException("Could not recover valid JSON from package content");
    }

    public boolean validatePackage(Map<String, Object> data) {
        try {
            System.out.println("\ud83d\udd0d Validating package structure...");

            // Check if data is null or empty
            if (data == null || data.isEmpty()) {
                System.err.println("\u274c Package data is null or empty");
                return false;
            }

            // Required fields
            String[] requiredFields = {
                    "packageUuid",
                    "brokerName",
                    "platformType",
                    "webSocketEndpoint"
            };

            // Check each required field
            for (String field : requiredFields) {
                if (!data.containsKey(field)) {
                    System.err.println("\u274c Missing required field: " + field);
                    return false;
                }

                // Also check that the field is not empty
                Object value = data.get(field);
                if (value == null || value.toString().trim().isEmpty()) {
                    System.err.println("\u274c Empty value for field: " + field);
                    return false;
                }
            }

            // Additional validation for webSocketEndpoint format
            String endpoint = data.get("webSocketEndpoint").toString();
            if (!endpoint.startsWith("ws://") && !endpoint.startsWith("wss://")) {
                System.err.println("\u274c Invalid WebSocket endpoint format: " + endpoint);
                return false;
            }

            // Log successful validation with important fields
            System.out.println("\u2705 Package validation passed:");
            System.out.println("   UUID: " + data.get("packageUuid"));
            System.out.println("   Broker: " + data.get("brokerName"));
            System.out.println("   Broker ID: " + data.get("brokerId"));
            System.out.println("   Platform: " + data.get("platformType"));
            System.out.println("   Endpoint: " + endpoint);

            return true;

        } catch (Exception e) {
            System.err.println("\u274c Package validation failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for a null map, a missing key or a null value; other values go through
     * toString, so a Gson number shows as "42.0".
     */
    public String getField(Map<String, Object> data, String fieldName) {
        if (data != null && data.containsKey(fieldName)) {
            Object value = data.get(fieldName);
            return value != null ? value.toString() : null;
        }
        return null;
    }

    /**
     * A Number is truncated by longValue, so Gson's 42.0 becomes 42, and a String is parsed as a
     * long. Any other type, a string such as "42.0", or a null map (the NullPointerException is
     * caught) gives null.
     */
    public Long getBrokerId(Map<String, Object> data) {
        try {
            Object brokerIdObj = data.get("brokerId");
            if (brokerIdObj instanceof Number) {
                return ((Number) brokerIdObj).longValue();
            } else if (brokerIdObj instanceof String) {
                return Long.parseLong((String) brokerIdObj);
            }
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Could not parse brokerId: " + e.getMessage());
        }
        System.err.println("\u274c Broker ID not found in package!");
        return null;
    }
}
