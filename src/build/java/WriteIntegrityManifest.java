import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

/**
 * Build-only step (run by exec-maven-plugin at package): writes data/integrity.bin for the jars
 * the build made, in the format chartdata/IntegrityGuard reads: "name=sha256hex" lines, XORed
 * with the guard's 32-byte key.
 * Usage: java WriteIntegrityManifest.java <integrity.bin> <jar>...
 */
public class WriteIntegrityManifest {

    public static void main(String[] args) throws Exception {
        StringBuilder content = new StringBuilder("# jar=sha256\n");
        for (int i = 1; i < args.length; i++) {
            Path jar = Paths.get(args[i]);
            content.append(jar.getFileName()).append('=').append(sha256Hex(Files.readAllBytes(jar))).append('\n');
        }
        byte[] plain = content.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest("INTEGRITY_KEY_SEED_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            out[i] = (byte) (plain[i] ^ key[i % key.length]);
        }
        Path target = Paths.get(args[0]);
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.write(target, out);
        System.out.println("Integrity manifest written: " + target + " (" + (args.length - 1) + " jar(s))");
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
