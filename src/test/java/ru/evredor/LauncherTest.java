/*
 * Starts a main class as a separate JVM with the test's own classpath, pointing it at an
 * UpdateServer that serves the temp platform and app folders. It then checks the files left under
 * install and what the processes printed. launch fails the test on a timeout or on a non-zero
 * exit.
 */
package ru.evredor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.evredor.stub.UpdateServer;

/**
 * Runs the launcher as a process against the update server stand-in, in both of its starts.
 */
class LauncherTest {
    @TempDir
    Path dir;

    @Test
    void platformUpdateLandsInUpdateFolderWithExecutableBinFiles() throws Exception {
        Path platform = Files.createDirectories(dir.resolve("platform/bin"));
        Files.writeString(platform.resolve("start.sh"), "#!/bin/sh\n");
        // A file outside bin lets the test check that only the bin entries become executable.
        Files.writeString(Files.createDirectories(dir.resolve("platform/lib")).resolve("notes.txt"), "notes");
        UpdateServer server = new UpdateServer(0, dir.resolve("platform"), Files.createDirectories(dir.resolve("app")),
                Map.of("appName", "business", "appVersion", "1.0"));
        try {
            Path install = Files.createDirectories(dir.resolve("install"));
            launch("ru.evredor.Launcher", install, server);

            Path update = install.resolve("update");
            assertTrue(Files.isExecutable(update.resolve("bin/start.sh")));
            assertEquals("notes", Files.readString(update.resolve("lib/notes.txt")));
            assertFalse(Files.isExecutable(update.resolve("lib/notes.txt")));
            // The platform-only run is expected not to install the business application's version
            // folder.
            assertFalse(Files.exists(install.resolve("business/1.0")));
        } finally {
            server.stop();
        }
    }

    @Test
    void applicationIsUpdatedAndStartedWithItsOptions() throws Exception {
        // Files.copy throws NoSuchFileException if target/launcher-business-app.jar has not been
        // built before the tests run.
        Files.copy(Paths.get("target/launcher-business-app.jar"),
                Files.createDirectories(dir.resolve("app")).resolve("business-app.jar"));
        UpdateServer server = new UpdateServer(0, Files.createDirectories(dir.resolve("platform")), dir.resolve("app"),
                Map.of("appName", "business", "appVersion", "1.0", "additionalVMOpt", "-Dfirst=1,-Dsecond=2"));
        try {
            // getParent turns install/business back into install, so the business folder already
            // exists when the launcher starts.
            Path install = Files.createDirectories(dir.resolve("install/business")).getParent();
            String output = launch("org.update4j.Bootstrap", install, server, "--user", "demo");

            Path version = install.resolve("business/1.0");
            assertTrue(Files.exists(version.resolve("update.xml")));
            try (Stream<Path> pidFiles = Files.list(version.resolve("run"))) {
                assertEquals(1, pidFiles.count());
            }
            // The whole output is passed as the failure message, so a mismatch shows what the
            // processes printed.
            assertTrue(output.contains("started with arguments -url=" + server.url("application.xml") + " --user demo"), output);
            assertTrue(output.contains("JVM options -Dfirst=1 -Dsecond=2 -DlaunchMode=newUpdater"), output);
            assertTrue(output.contains("workDir=" + version), output);
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main class with the install folder and both config URLs, waits for it and for the
     * business application it starts (they share the output), and returns what they printed.
     */
    private String launch(String mainClass, Path install, UpdateServer server, String... businessArgs) throws Exception {
        // The child uses the same classpath as the test. Headless mode keeps AWT from needing a
        // display.
        List<String> command = new ArrayList<>(List.of(Constants.javaExecutablePath().toString(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), mainClass,
                install.toString(), server.url("platform.xml"), server.url("application.xml")));
        command.addAll(List.of(businessArgs));
        // stderr is merged into stdout, so one reader drains everything and the child cannot block
        // on a full error pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading starts before waitFor. Without a reader, a child that prints a lot could fill
        // the pipe and never exit.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try {
            assertTrue(process.waitFor(2, TimeUnit.MINUTES));
            assertEquals(0, process.exitValue());
            // readAllBytes returns only at end of stream, which comes once every process sharing
            // the output, the started business application included, has closed it.
            return output.get(1, TimeUnit.MINUTES);
        } finally {
            // This kills the child if a timeout or a failed assertion left it running. On a
            // finished process it has no effect.
            process.destroyForcibly();
        }
    }
}
