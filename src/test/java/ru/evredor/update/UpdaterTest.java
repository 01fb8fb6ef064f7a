/*
 * Calls Updater directly against temp install folders. The tests cover seeding a new version
 * folder from the previous one, deleting old versions by their pid files, refusing to work while
 * update.lock is held, and not recording an update whose signature check or file install fails.
 * view answers every call with null, so no window is needed.
 */
package ru.evredor.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.update4j.Configuration;
import org.update4j.FileMetadata;

import ru.evredor.Constants;
import ru.evredor.ResourcesProvider;
import ru.evredor.stub.UpdateServer;
import ru.evredor.ui.UpdateProgressView;

class UpdaterTest {
    @TempDir
    Path install;

    /**
     * The proxy returns null from every method, so only void methods or methods returning objects
     * can be called on it without error.
     */
    private final UpdateProgressView view = (UpdateProgressView) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{UpdateProgressView.class}, (proxy, method, args) -> null);

    @Test
    void seedingCopiesOnlyListedFilesAndNeverUpdateXmlRunOrLogs() throws Exception {
        Path previous = install.resolve("1.0");
        // Each file's content is its own relative path. old.jar is the only one left out of the
        // new configuration.
        for (String file : new String[]{"lib.jar", "lib/a.jar", "old.jar", "update.xml", "run/1.pid", "logs/app.log"}) {
            Path path = previous.resolve(file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, file);
        }
        Path next = Files.createDirectories(install.resolve("2.0"));
        Configuration.Builder config = Configuration.builder().baseUri("http://127.0.0.1/").basePath(next);
        // update.xml, run and logs files are listed on purpose, to show they are skipped even when
        // the configuration names them.
        for (String listed : new String[]{"lib.jar", "lib/a.jar", "update.xml", "run/1.pid", "logs/app.log"}) {
            config.file(FileMetadata.readFrom(previous.resolve(listed)).path(listed));
        }

        new Updater(view, UpdaterHttpClient.instance(), null)
                .copyOldVersionToNewFolder(previous, next, config.build(), Set.of("run", "logs"));

        try (Stream<Path> files = Files.walk(next)) {
            // Only the two listed jars remain: old.jar is not listed, and the rest are excluded.
            assertEquals(Set.of("lib.jar", "lib/a.jar"), files.filter(Files::isRegularFile)
                    .map(file -> next.relativize(file).toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void oldVersionIsDeletedOnlyWhenItsProcessIsGone() throws Throwable {
        Path appRoot = Files.createDirectories(install.resolve("business"));
        String user = System.getProperty("user.name");
        // A finished process gives a pid that no longer runs, unless the system reuses it.
        Process finished = new ProcessBuilder("true").start();
        finished.waitFor();
        long gonePid = finished.pid();
        // Five versions cover the cases: a pid file locked by this test, a live pid (this JVM),
        // another user's gone pid, an unparsable file, and a gone pid of the current user. Only
        // the last may be deleted.
        Map<String, String> pidFiles = Map.of(
                "locked", gonePid + "\n" + user,
                "alive", ProcessHandle.current().pid() + "\n" + user,
                "other-user", gonePid + "\nsomeone-else",
                "malformed", "garbage",
                "gone", gonePid + "\n" + user);
        for (Map.Entry<String, String> version : pidFiles.entrySet()) {
            Path run = Files.createDirectories(appRoot.resolve(version.getKey()).resolve("run"));
            Files.writeString(run.resolve("app.pid"), version.getValue());
            recordInstalledVersion(appRoot.resolve(version.getKey()), version.getKey());
        }
        Configuration next = Configuration.builder().basePath(appRoot.resolve("next"))
                .property("appName", "business").property("appVersion", "next")
                .property("installDir", install.toString()).build();

        // Holding a write lock on the pid file keeps version locked, even though its pid is gone.
        try (FileChannel channel = FileChannel.open(appRoot.resolve("locked/run/app.pid"), StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            new Updater(view, UpdaterHttpClient.instance(), null).updateBusinessApplication(next);
        }

        for (String kept : new String[]{"locked", "alive", "other-user", "malformed"}) {
            assertTrue(Files.exists(appRoot.resolve(kept)), kept);
        }
        assertFalse(Files.exists(appRoot.resolve("gone")));
    }

    @Test
    void nothingIsSeededWhileAnotherProcessHoldsTheUpdateLock() throws Throwable {
        Path appRoot = Files.createDirectories(install.resolve("business"));
        Path previous = Files.createDirectories(appRoot.resolve("1.0"));
        Files.writeString(previous.resolve("app.jar"), "jar");
        recordInstalledVersion(previous, "1.0");
        // app.jar is listed with the metadata of the old copy, so only the held lock stands in the
        // way of seeding it.
        Configuration next = Configuration.builder().baseUri("http://127.0.0.1/").basePath(appRoot.resolve("2.0"))
                .file(FileMetadata.readFrom(previous.resolve("app.jar")).path("app.jar"))
                .property("appName", "business").property("appVersion", "2.0")
                .property("installDir", install.toString()).build();

        // this JVM holds the lock, so the updater's own tryLock fails at once instead of waiting
        try (FileChannel channel = FileChannel.open(appRoot.resolve("update.lock"), StandardOpenOption.WRITE,
                StandardOpenOption.CREATE); FileLock lock = channel.lock()) {
            assertThrows(OverlappingFileLockException.class,
                    () -> new Updater(view, UpdaterHttpClient.instance(), null).updateBusinessApplication(next));
        }
        // The 2.0 folder is not even created.
        assertFalse(Files.exists(appRoot.resolve("2.0")));
    }

    /**
     * Writes the update.xml by which the updater finds an installed version.
     */
    private static void recordInstalledVersion(Path versionDir, String version) throws Exception {
        try (Writer out = Files.newBufferedWriter(versionDir.resolve("update.xml"))) {
            Configuration.builder().basePath(versionDir).property("appVersion", version).build().write(out);
        }
    }

    @Test
    void updateThatFailsIsNotRecordedAsInstalled() throws Throwable {
        Files.writeString(Files.createDirectories(install.resolve("app")).resolve("business-app.jar"), "jar");
        UpdateServer server = new UpdateServer(0, Files.createDirectories(install.resolve("platform")), install.resolve("app"),
                Map.of("appName", "business", "appVersion", "1.0"));
        // Points the updater at the temp install folder for the calls below, which take only a
        // URL.
        System.setProperty(Constants.SYS_PROP_INSTALL_DIR, install.toString());
        Files.createDirectories(install.resolve("business"));
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            // A fresh key pair is unrelated to the server's signing key, so checking the signature
            // with its public half must fail.
            Updater otherKey = new Updater(view, UpdaterHttpClient.instance(), generator.generateKeyPair().getPublic());
            assertThrows(SecurityException.class, () -> otherKey.updateBusinessApplication(server.url("application.xml")));
            assertFalse(Files.exists(install.resolve("business/1.0/business-app.jar")));

            // a folder stands where the jar is to be installed
            Path folderInTheWay = Files.createDirectories(install.resolve("business/1.0/business-app.jar"));
            Updater bundledKey = new Updater(view, UpdaterHttpClient.instance(),
                    ResourcesProvider.loadPublicKey(Constants.UPDATER_PUBLIC_KEY_PATH));
            assertThrows(IOException.class, () -> bundledKey.updateBusinessApplication(server.url("application.xml")));
            // With no update.xml written, version 1.0 is not recorded as installed.
            assertFalse(Files.exists(install.resolve("business/1.0/update.xml")));

            Files.delete(folderInTheWay);
            // Once the path is free, the same updater succeeds, so the earlier failures left
            // nothing that blocks a retry.
            bundledKey.updateBusinessApplication(server.url("application.xml"));
            assertEquals("jar", Files.readString(install.resolve("business/1.0/business-app.jar")));
        } finally {
            server.stop();
        }
    }
}
