/*
 * Runs a fixed sequence of self-checks: JVM start options, the command lines of running processes,
 * and SHA-256 hashes of the application's files against an XOR-encoded manifest. Each check
 * signals failure by throwing GuardViolation with a short tag. The first failure stops the
 * remaining checks, and only its tag reaches SecurityEnforcer.onViolation.
 */
package com.zalronix.chartdata;

import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IntegrityGuard {

    /**
     * Resolved against the root from resolveAppRoot, not against the working directory.
     */
    private static final String INTEGRITY_FILE_PATH = "data/integrity.bin";
    private IntegrityGuard() {
    }

    /**
     * Entries must be lower case, because they are compared with startsWith against lower-cased
     * arguments. An entry containing a capital letter would never match.
     */
    private static final String[] BANNED_JVM_ARGS = new String[]{
        "-agentlib:jdwp",
        "-agentpath:",
        "-javaagent:",
        "-xdebug",
        "-xrunjdwp",
        "-xx:+unlockdiagnosticvmoptions",
        "-xx:+printassembly"
    };

    /**
     * Matched only against lower-cased file names taken from each command word, so entries must be
     * lower case too.
     */
    private static final String[] BANNED_PROCESS_NAMES = new String[]{
        "jd-gui", "jd-cli", "jd-eclipse", "cfr", "procyon", "krakatau",
        "fernflower", "jadx", "jadx-gui", "bytecodeviewer", "recaf", "luyten",
        "jbe", "ilspy", "dnspy", "dotpeek",
        "ghidra", "ida64", "ida.exe", "idaq", "idaq64", "hopper", "cutter", "binaryninja",
        "x32dbg", "x64dbg", "ollydbg", "windbg", "lldb",
        "frida", "frida-server", "objection",
        "wireshark", "fiddler", "charles"
    };

    /**
     * Only the first failing check is reported, so this order decides which tag is sent when
     * several checks would fail.
     */
    public static void enforceIntegrity() {
        try {
            checkJvmArguments();
            checkDebuggerArguments();
            checkRunningProcesses();
            verifyJarHashes();
        } catch (GuardViolation gv) {
            SecurityEnforcer.onViolation(gv.getMessage());
        } catch (Throwable t) {
            // Catching Throwable means any unexpected failure inside a check is also reported as a
            // violation instead of letting the checks pass.
            SecurityEnforcer.onViolation("guard_error:" + t.getClass().getSimpleName());
        }
    }

    private static void checkJvmArguments() {
        // These are the JVM options given at start-up, not the program's main arguments.
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String arg : args) {
            String lower = arg.toLowerCase(Locale.ROOT);
            for (String banned : BANNED_JVM_ARGS) {
                // This is a prefix match. For example, "-javaagent:x.jar" lower-cased starts with
                // "-javaagent:".
                if (lower.startsWith(banned)) {
                    throw new GuardViolation("banned_jvm_arg");
                }
            }
        }
    }

    private static void checkDebuggerArguments() {
        try {
            // The arguments are joined and searched as one string, so a match anywhere counts. For
            // example, a property such as "-Dname=jdwp" also triggers debugger_present.
            String args = String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments())
                    .toLowerCase(Locale.ROOT);
            if (args.contains("jdwp") || args.contains("-xdebug") || args.contains("-agentlib")) {
                throw new GuardViolation("debugger_present");
            }
        } catch (GuardViolation gv) {
            // Rethrown so the specific tag is not replaced by mxbean_blocked.
            throw gv;
        } catch (Throwable t) {
            // RuntimeMXBean may be hidden; treat that as a tamper signal
            throw new GuardViolation("mxbean_blocked");
        }
    }

    private static void checkRunningProcesses() {
        try {
            // A GuardViolation thrown inside the lambda leaves forEach at once and skips the
            // remaining processes.
            ProcessHandle.allProcesses().forEach(p -> {
                String cmd = p.info().command().orElse("");
                // Matches the file name (last path segment) of each word or class-path entry of the
                // lower-cased command and command line: a listed name alone or followed by '.' or
                // '-', so "recaf-3.jar" and "ida64.exe" match but a folder inside a path
                // ("/home/charles/") does not.
                String fullCmd = (cmd + " " + p.info().commandLine().orElse("")).toLowerCase(Locale.ROOT);
                // Splitting on whitespace, ':' and ';' turns each class-path entry into its own
                // word.
                for (String word : fullCmd.split("[\\s:;]+")) {
                    // When the word has neither separator, lastIndexOf gives -1, so the substring
                    // starts at 0 and the whole word is kept. For example, "/opt/tools/abc-3.jar"
                    // becomes "abc-3.jar".
                    String name = word.substring(Math.max(word.lastIndexOf('/'), word.lastIndexOf('\\')) + 1);
                    for (String bad : BANNED_PROCESS_NAMES) {
                        // For a listed name "abc", the words "abc", "abc.exe" and "abc-3.jar"
                        // match, but "abcd" does not.
                        if (name.equals(bad) || name.startsWith(bad + ".") || name.startsWith(bad + "-")) {
                            throw new GuardViolation("bad_process:" + bad);
                        }
                    }
                }
            });
        } catch (GuardViolation gv) {
            throw gv;
        } catch (Throwable ignored) {
            // If process information is unavailable, can't enforce; skip.
        }
    }

    private static void verifyJarHashes() {
        Path root = resolveAppRoot();
        Path definitionFile = root.resolve(INTEGRITY_FILE_PATH);
        // A missing manifest counts as a violation, not a skipped check.
        if (!Files.exists(definitionFile)) {
            throw new GuardViolation("integrity_missing");
        }

        Map<String, String> expected;
        try {
            expected = readIntegrityManifest(definitionFile);
        } catch (Exception e) {
            throw new GuardViolation("integrity_unreadable");
        }
        // A manifest holding only comments, or only lines without '=', also fails here.
        if (expected.isEmpty()) {
            throw new GuardViolation("integrity_empty");
        }

        Path libDir = root.resolve("lib");

        for (var e : expected.entrySet()) {
            // Each name is looked up under lib first and then under the root, so a name may also
            // contain a sub-path.
            Path jarPath = libDir.resolve(e.getKey());
            if (!Files.exists(jarPath)) {
                jarPath = root.resolve(e.getKey());
            }
            if (!Files.exists(jarPath)) {
                throw new GuardViolation("jar_missing:" + e.getKey());
            }

            String actual;
            try {
                actual = sha256Hex(jarPath);
            } catch (Exception ex) {
                throw new GuardViolation("hash_failed:" + e.getKey());
            }
            // sha256Hex produces lower-case hex, so the comparison ignores case to accept a
            // manifest written in upper case.
            if (!actual.equalsIgnoreCase(e.getValue())) {
                throw new GuardViolation("hash_mismatch:" + e.getKey());
            }
        }
    }

    private static Path resolveAppRoot() {
        try {
            String codePath = URLDecoder.decode(
                    IntegrityGuard.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                    StandardCharsets.UTF_8);
            // For example, the URL path "/C:/app/lib/main.jar" becomes "C:/app/lib/main.jar"
            // before Paths.get.
            if (codePath.matches("/[A-Za-z]:/.*")) {
                // Strip the leading slash from Windows drive paths
                codePath = codePath.substring(1);
            }
            Path codeFile = Paths.get(codePath);
            // When running from a jar, the root is the jar's folder, or that folder's parent when
            // the folder is named lib. For example, "/opt/app/lib/main.jar" and
            // "/opt/app/main.jar" both give "/opt/app". When running from a class directory, the
            // working directory is used.
            if (Files.isRegularFile(codeFile) && codePath.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                Path parent = codeFile.getParent();
                if (parent != null && parent.getFileName() != null
                        && parent.getFileName().toString().equalsIgnoreCase("lib")) {
                    return parent.getParent();
                }
                return parent;
            }
            return Paths.get(".").toAbsolutePath().normalize();
        } catch (Exception e) {
            return Paths.get(".").toAbsolutePath().normalize();
        }
    }

    private static Map<String, String> readIntegrityManifest(Path definitionFile) {
        try {
            byte[] cipher = Files.readAllBytes(definitionFile);
            // The key is a 32-byte digest repeated across the file by index modulo 32. Since XOR
            // undoes itself, the same loop also encodes a plain manifest.
            byte[] key = deriveXorKey();

            byte[] plain = new byte[cipher.length];
            for (int i = 0; i < cipher.length; i++) {
                plain[i] = (byte) (cipher[i] ^ key[i % key.length]);
            }

            String content = new String(plain, StandardCharsets.UTF_8);

            // Lines of the form "name=hash"; blank lines and '#' comments are skipped
            Map<String, String> keys = new LinkedHashMap<>();
            // Accepts both "\n" and "\r\n" line ends.
            for (String line : content.split("\\r?\\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The line is split at the first '=' only. A repeated name overwrites its earlier
                // hash, and the LinkedHashMap checks files in the order they first appear.
                int idx = line.indexOf('=');
                if (idx < 0) {
                    continue;
                }
                String name = line.substring(0, idx).trim();
                String hash = line.substring(idx + 1).trim();
                keys.put(name, hash);
            }
            return keys;
        } catch (Throwable e) {
            // Rethrows the original exception unwrapped. verifyJarHashes then maps an Exception to
            // integrity_unreadable, while an Error reaches enforceIntegrity as guard_error.
            throw sneakyThrow(e);
        }
    }

    private static byte[] deriveXorKey() {
        final String seed = "INTEGRITY_KEY_SEED_PLACEHOLDER";
        try {
            // Changing the seed changes every key byte, so an existing manifest decodes to
            // different bytes and must be encoded again.
            var md = MessageDigest.getInstance("SHA-256");
            return md.digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("crypto_unavailable", e);
        }
    }

    private static String sha256Hex(Path p) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (var is = Files.newInputStream(p)) {
                byte[] buf = new byte[8192];
                int r;
                // read returns -1 at end of stream, which ends the loop.
                while ((r = is.read(buf)) > 0) {
                    md.update(buf, 0, r);
                }
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so each byte gives exactly two hex
                // digits and a 32-byte digest gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at each call, so checked exceptions pass through
     * undeclared. The return type lets callers write "throw sneakyThrow(e)" so the compiler sees
     * the method end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Private, so only this class can raise it, and enforceIntegrity can tell its tags apart from
     * unexpected errors.
     */
    private static final class GuardViolation extends RuntimeException {

        GuardViolation(String msg) {
            super(msg);
        }
    }
}
