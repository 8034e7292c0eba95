/*
 * Runs IntegrityGuard end to end in child JVMs. writeBuiltJar puts a small jar file into a
 * temporary app folder and runs the build's WriteIntegrityManifest.java in source-file mode, which
 * records the jar in data/integrity.bin. runGuard then starts this class's main with the app
 * folder as the working directory and captures the exit code and merged output. The first test
 * expects exit 0 and PASSED, then changes the jar and expects SecurityEnforcer.EXIT_CODE plus a
 * hash_mismatch line naming the jar. Running the guard in the test JVM would end the test run as
 * well when it stops the program.
 */
package com.zalronix.chartdata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * IntegrityGuard against a manifest written by the build's packaging step
 * (src/build/java/WriteIntegrityManifest.java): a good jar passes, a changed jar stops the program.
 */
class IntegrityGuardTest {

    /** Child program: the guard as MainApp.main runs it. */
    public static void main(String[] args) {
        IntegrityGuard.enforceIntegrity();
        System.out.println("PASSED");
    }

    @Test
    void passesForTheBuiltJarAndStopsWhenItIsChanged(@TempDir Path app) throws Exception {
        // The java launcher of the running JDK, so the children use the same runtime as the tests.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Path jar = writeBuiltJar(app, java);

        Result good = runGuard(app, java);
        assertEquals(0, good.exit, good.output);
        assertTrue(good.output.contains("PASSED"));

        // Rewrites the jar's bytes while the manifest still holds the record made for the old
        // content.
        Files.writeString(jar, "built jar, changed");
        Result changed = runGuard(app, java);
        assertEquals(SecurityEnforcer.EXIT_CODE, changed.exit, changed.output);
        assertTrue(changed.output.contains("hash_mismatch:bs-trade-test.jar"), changed.output);
        assertFalse(changed.output.contains("PASSED"));
    }

    /** A folder named like a listed tool (a user's home "charles") in the program's path is no violation. */
    @Test
    void passesWhenAFolderInThePathIsNamedLikeAListedTool(@TempDir Path home) throws Exception {
        // The jar's full path now contains a folder named charles.
        Path app = Files.createDirectories(home.resolve("charles"));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Path jar = writeBuiltJar(app, java);

        Result run = runGuard(app, java, jar.toString());
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains("PASSED"));
    }

    private record Result(int exit, String output) { }

    /** A jar in app and the manifest the build's packaging step writes for it. */
    private static Path writeBuiltJar(Path app, String java) throws Exception {
        Path jar = app.resolve("bs-trade-test.jar");
        Files.writeString(jar, "built jar");
        // Launching a .java file runs it from source. The relative source path resolves against
        // this JVM's working directory, because no directory is set for this process.
        Process writer = new ProcessBuilder(java, "src/build/java/WriteIntegrityManifest.java",
                app.resolve("data/integrity.bin").toString(), jar.toString()).inheritIO().start();
        assertEquals(0, writer.waitFor());
        return jar;
    }

    private static Result runGuard(Path workDir, String java, String... args) throws Exception {
        // The classpath is just the code-source locations of IntegrityGuard and this test class,
        // so the child can find both main classes and test classes.
        String cp = location(IntegrityGuard.class) + File.pathSeparator + location(IntegrityGuardTest.class);
        List<String> command = new ArrayList<>(List.of(java, "-cp", cp, IntegrityGuardTest.class.getName()));
        // Extra arguments become the child's program arguments. The folder-name test passes the
        // jar path, although main itself never reads args.
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command)
                .directory(workDir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child. With
        // stderr merged in, the guard's messages reach the assertions.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    private static String location(Class<?> c) throws Exception {
        // Going through toURI decodes escapes such as %20, so locations containing spaces still
        // form valid paths.
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
