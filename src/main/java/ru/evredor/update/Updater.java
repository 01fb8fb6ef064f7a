/*
 * Checks a remote update4j configuration and brings two things up to date: the bootstrap platform
 * and a business application. The platform path downloads a signed archive to the temp directory,
 * unpacks it into an update folder inside the install directory, and marks files in bin folders as
 * executable. The application path installs into one folder per version under the app root, seeds
 * that folder from the newest earlier version, and saves the configuration there so later runs can
 * find it. Both paths share the HTTP client, the verification key and the progress view, and
 * report their outcome through flags read by the getters.
 */
package ru.evredor.update;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.PublicKey;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.Archive;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.OS;
import org.update4j.UpdateContext;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;
import org.update4j.util.FileUtils;

import ru.evredor.Constants;
import ru.evredor.ui.UpdateProgressView;

public class Updater {
    private static final Logger log = LoggerFactory.getLogger(Updater.class);
    private final UpdateProgressView view;
    /**
     * Handed to every update4j archive update as the public key for checking downloaded files.
     */
    private final PublicKey checkKey;
    private final UpdaterHttpClient httpClient;
    /**
     * Reset at the start of each updateBootstrapPlatform call and set only after its archive has
     * been extracted.
     */
    private boolean isPlatformUpdated = false;
    /**
     * Reset at the start of each updateBusinessApplication(Configuration) call and set only after
     * an archive is installed and the configuration is saved.
     */
    private boolean isApplicationUpdated = false;

    public Updater(UpdateProgressView view, UpdaterHttpClient httpClient, PublicKey checkKey) {
        this.view = view;
        this.checkKey = checkKey;
        this.httpClient = httpClient;
    }

    public boolean isPlatformUpdated() {
        return isPlatformUpdated;
    }

    public boolean isApplicationUpdated() {
        return isApplicationUpdated;
    }

    /**
     * Loads the configuration and, only when it requires an update, downloads the changed files
     * into an archive in the temp directory and extracts it. The install directory system property
     * must be set. Returns the loaded configuration whether or not anything was installed.
     */
    public Configuration updateBootstrapPlatform(String configUrl) throws Throwable {
        isPlatformUpdated = false;
        view.showProgressView();

        view.setPhaseName("Проверка обновлений платформы");
        view.setStatusText("Подключение");
        Configuration config = loadRemoteConfiguration(configUrl);
        if (config.requiresUpdate()) {
            view.setStatusText("Загрузка");
            // A random UUID gives each run its own archive file, so concurrent runs never write to
            // the same temp file.
            Path archivePath = tmpDir().resolve("platform-update-" + UUID.randomUUID() + ".zip");
            log.info("archive location {}", archivePath);

            UpdateProcessHandler updateHandler = new UpdateProcessHandler(httpClient, view, 1);
            UpdateOptions.ArchiveUpdateOptions updateSettings = UpdateOptions.archive(archivePath)
                    .publicKey(checkKey)
                    .updateHandler(updateHandler);

            UpdateResult update = config.update(updateSettings);
            // A failure stored in the result is rethrown here, before the archive is read. The
            // archive is then left in place, because the delete below is never reached.
            if (update.getException() != null) {
                throw update.getException();
            }

            UpdateContext updatedContext = update.result();
            // A configuration can require an update while the context lists no files to install;
            // in that case nothing is extracted and the view reports that no update is needed.
            if (!updatedContext.getRequiresUpdate().isEmpty()) {
                log.info("install update from {} ", archivePath);
                Archive downloadedArchive = Archive.read(archivePath);

                Path installPath = Paths.get(System.getProperty(Constants.SYS_PROP_INSTALL_DIR));
                Path unzipPath = installPath.resolve("update");

                extractArchive(downloadedArchive, unzipPath, installPath);

                isPlatformUpdated = true;
                log.info("platform has been updated. changing mode for platform executables");
                // Only files whose direct parent directory is named bin get the owner-execute bit,
                // and setExecutable changes nothing on Windows.
                walkDirectory(unzipPath, file -> file.getParent().endsWith("bin"), this::setExecutable);
            } else {
                view.setPhaseName("Обновлений не требуется");
                view.setPhaseProgress(0.);
                view.setStatusText("");
            }

            try {
                Files.deleteIfExists(archivePath);
            } catch (Exception e) {
                log.error("archive deleting failed", e);
            }
        }
        return config;
    }

    public Configuration updateBusinessApplication(String configUrl) throws Throwable {
        Configuration config = loadRemoteConfiguration(configUrl);
        return updateBusinessApplication(config);
    }

    /**
     * Under an inter-process lock file, a version directory that does not exist yet is seeded from
     * the newest previous version so only changed files need downloading; the download and install
     * follow under the same lock. Old versions and old-layout files are cleaned up even when no
     * update was needed.
     */
    public Configuration updateBusinessApplication(Configuration config) throws Throwable {
        isApplicationUpdated = false;
        view.showProgressView();
        view.setPhaseName("Проверка обновлений приложения");
        view.setStatusText("Подключение");

        String appVersion = config.getResolvedProperty(Constants.UPDATER_PROP_APP_VERSION);
        String appName = config.getResolvedProperty("appName");
        String installDir = config.getResolvedProperty(Constants.SYS_PROP_INSTALL_DIR);

        Path appRootDir = Paths.get(installDir, appName);
        Path newVersionPath = appRootDir.resolve(appVersion);
        // Maps every other version folder that holds a readable saved configuration to that
        // configuration's timestamp. The folder for the new version and the app root itself are
        // left out, so every key is a candidate for later cleanup.
        Map<Path, Instant> versionHistory = buildVersionsHistoryMap(appRootDir, appVersion);

        log.info("previous versions are {}", versionHistory);
        // The newest earlier version is the one with the latest timestamp. This is empty when the
        // history is empty, and then the new folder starts unseeded.
        Optional<Path> previousVersionPath = versionHistory.entrySet()
                .stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);

        if (config.requiresUpdate()) {
            // update.lock in the app root serialises updates across processes. tryLock returns
            // null at once when another process holds the lock; it does not block.
            Path lockPath = appRootDir.resolve("update.lock");
            try (
                    var updateLockFileChannel = FileChannel.open(lockPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                    var updateLock = updateLockFileChannel.tryLock()
            ) {
                // Another process holds the lock, so this one polls once a second until that
                // process deletes the lock file. It throws after 300 polls, which is five minutes.
                // The do-while always sleeps at least once. Afterwards it downloads nothing itself
                // and goes on to cleanup.
                if (updateLock == null) {
                    int awaitTime = 0;
                    view.setStatusTextAndPhaseName("Ожидание другого процесса обновления", "");
                    do {
                        log.info("other process is performing update now. waiting for lock");
                        Thread.sleep(1000);
                        awaitTime += 1000;
                        if (awaitTime >= 5 * 60 * 1000) {
                            throw new UpdateException("Другой процесс обновления работает больше 5 минут. Обратитесь к администратору");
                        }
                    } while (Files.exists(lockPath));

                    log.info("other update process seems completed. Exit from busy wait loop and run app");
                } else {
                    log.info("lock update file {}", updateLock);
                    // Writes the version and the current epoch milliseconds, separated by a line
                    // separator, encoded with the default charset.
                    updateLockFileChannel.write(
                            ByteBuffer.wrap(
                                    String.format("%s%s%s",
                                            appVersion,
                                            System.lineSeparator(),
                                            Instant.now().toEpochMilli()
                                    ).getBytes()
                            )
                    );

                    // The folder is seeded only if it does not exist yet, so a rerun into an
                    // existing folder copies nothing. The pid and log directories are excluded,
                    // and copyOldVersionToNewFolder also drops the saved configuration and any
                    // files that the new configuration no longer lists.
                    if (previousVersionPath.isPresent() && !Files.exists(newVersionPath)) {
                        Files.createDirectory(newVersionPath);
                        log.info("copy previous version files. {} -> {}", previousVersionPath.get(), newVersionPath);
                        copyOldVersionToNewFolder(previousVersionPath.get(), newVersionPath, config, Set.of(Constants.LAUNCHED_APP_PID_DIR, Constants.LAUNCHED_APP_LOG_DIR));
                    }
                    updateBusinessApplicationInternal(appRootDir, appVersion, config);
                    // The lock file is removed only when the install returns normally. Its removal
                    // is what ends the polling loop of any waiting process.
                    Files.deleteIfExists(lockPath);
                }
            }
        } else {
            log.info("business application is up to date");
        }
        // Runs on every call, including when no update was needed or another process performed it.
        // Folders still used by running instances are kept.
        cleanUpPreviousVersions(versionHistory.keySet());
        cleanUpOldLayoutFiles(appRootDir);
        return config;
    }

    /**
     * Downloads the changed files into update-<version>.zip in the app root and installs them with
     * update4j. The caller holds update.lock throughout, so only one process writes this
     * version-named archive at a time. After a successful install the configuration is saved as
     * the file that buildVersionsHistoryMap reads on later runs.
     */
    private void updateBusinessApplicationInternal(
            Path appRootDir,
            String appVersion,
            Configuration config
    ) throws Throwable {
        view.setStatusText("Загрузка");
        Path archive = appRootDir.resolve("update-" + appVersion + ".zip");
        log.info("archive location is {}", archive);

        UpdateProcessHandler updateHandler = new UpdateProcessHandler(httpClient, view, 1);
        UpdateOptions.ArchiveUpdateOptions updateSettings = UpdateOptions.archive(archive)
                .publicKey(checkKey)
                .updateHandler(updateHandler);

        UpdateResult update = config.update(updateSettings);
        if (update.getException() != null) {
            throw update.getException();
        }

        UpdateContext updatedContext = update.result();
        if (!updatedContext.getRequiresUpdate().isEmpty()) {
            log.info("install update from {} ", archive);
            Archive downloadedArchive = Archive.read(archive);

            try {
                log.info("install archive {}", archive);
                // A failed install is logged and rethrown. The archive is then not deleted,
                // isApplicationUpdated stays false, and the caller leaves the lock file in place.
                downloadedArchive.install(false);
            } catch (Exception e) {
                log.error("archive installation failed", e);
                throw e;
            }

            saveConfiguration(config);
            isApplicationUpdated = true;
        } else {
            view.setPhaseName("Обновлений не требуется");
            view.setPhaseProgress(0.);
            view.setStatusText("");
        }

        try {
            log.info("removing archive");
            Files.deleteIfExists(archive);
        } catch (Exception e) {
            log.error("archive delete has failed", e);
        }
    }

    /**
     * Copies a previous version tree into target but keeps only the files the current
     * configuration still lists. A file is kept when its path relative to source, resolved against
     * the configuration's base path, equals a listed path. For example, with source /opt/crm/2.0
     * the file lib/a.jar is copied only if basePath/lib/a.jar is listed. Links are followed.
     */
    public void copyOldVersionToNewFolder(
            Path source,
            Path target,
            Configuration currentConfig,
            Set<String> dontCopySubdirs
    ) throws IOException {
        // List.contains makes each lookup below a linear scan over the configured files.
        List<Path> currentVersionFiles = currentConfig.getFiles()
                .stream()
                .map(FileMetadata::getPath)
                .toList();

        Files.walkFileTree(source, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path toDir = source.relativize(dir);
                // Excluded directories are matched by their whole path relative to source. A name
                // in dontCopySubdirs therefore matches only at the top level, not a nested
                // directory with the same name.
                if (dontCopySubdirs.contains(toDir.toString())) {
                    log.info("skip copy of directory {}", toDir);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // The walk root relativizes to an empty path, so this call also creates target
                // itself when it is missing.
                Files.createDirectories(target.resolve(toDir));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path toFile = source.relativize(file);
                if (Constants.LOCALLY_SAVED_CONFIG_FILE.equals(toFile.toString())) {
                    log.info("skip copy of {}", toFile);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("check file {} -> {}",
                                currentConfig.getBasePath().resolve(toFile),
                                currentVersionFiles.contains(currentConfig.getBasePath().resolve(toFile))
                        );
                    }
                    if (currentVersionFiles.contains(currentConfig.getBasePath().resolve(toFile))) {
                        Path dst = target.resolve(toFile);
                        log.info("copy file {} to {}", file, dst);
                        // Keeps the source attributes, such as the modification time. Without
                        // REPLACE_EXISTING, a file that already exists at dst makes the copy
                        // throw, and the walk stops.
                        Files.copy(file, dst, StandardCopyOption.COPY_ATTRIBUTES);
                    } else {
                        log.info("skip copy of {}. Suppose it has been outdated as the file no longer contained in current configuration", toFile);
                    }
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }


    /**
     * Sends a GET request and parses the response body as an update4j configuration. Connection
     * and name-resolution failures wait five seconds before the next attempt, while any other
     * failure retries at once. A response with any status code ends the loop.
     */
    public Configuration loadRemoteConfiguration(String configUrl) throws Exception {
        log.info("load config from url {}", configUrl);
        HttpRequest req = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(configUrl))
                .build();

        Callable<InputStream> requestFn = () -> {
            HttpResponse<InputStream> response = null;

            int tryCount = 0;
            // The bound is inclusive, so at most MAX_ATTEMPTS + 1 sends are made. With a limit of
            // 20 and every send failing, the exception reports 21 attempts.
            while (tryCount <= UpdaterHttpClient.MAX_ATTEMPTS && response == null) {
                try {
                    response = httpClient.getHttp().send(req, HttpResponse.BodyHandlers.ofInputStream());
                    tryCount++;
                } catch (ConnectException | UnresolvedAddressException e) {
                    log.error ("http send to " + req.uri() + " failed. current attempt is " + tryCount, e);
                    log.warn("next try in 5000 ms.");

                    // If this sleep is interrupted, the InterruptedException escapes the lambda
                    // and ends the method.
                    Thread.sleep(5000);
                    tryCount++;
                } catch (Exception e) {
                    log.error ("http send to " + req.uri() + " failed. current attempt is " + tryCount, e);
                    tryCount++;
                }
            }

            if (response == null) {
                throw new UpdateException(
                        "unable to get response from " + req.uri() + ", " + tryCount + " attempts was made"
                );
            }
            return response.body();
        };

        // The reader decodes with the platform default charset, and closing it also closes the
        // response body stream.
        try (InputStreamReader in = new InputStreamReader(requestFn.call())) {
            return Configuration.read(in);
        }
    }

    /**
     * Walks the whole app root for regular files named like the saved configuration; the app root
     * must exist, otherwise Files.walk throws NoSuchFileException. A file that cannot be read or
     * parsed is logged and skipped. Keys are parent folders, and each folder holds at most one
     * file with that name, so toMap never sees a duplicate key.
     */
    @SuppressWarnings("resource")
    private Map<Path, Instant> buildVersionsHistoryMap(Path appRootDir, String newVersion) throws IOException {
        try (var walk = Files.walk(appRootDir)) {
            return walk.filter(path -> Files.isRegularFile(path) && path.endsWith(Constants.LOCALLY_SAVED_CONFIG_FILE))
                    .flatMap(xmlFile -> {
                        try (var cfgReader = Files.newBufferedReader(xmlFile)) {
                            final Configuration conf = Configuration.read(cfgReader);

                            return !newVersion.equals(conf.getResolvedProperty(Constants.UPDATER_PROP_APP_VERSION))
                                    && !xmlFile.getParent().equals(appRootDir)
                                    ? Stream.of(Map.entry(xmlFile.getParent(), conf.getTimestamp()))
                                    : Stream.empty();
                        } catch (Exception e) {
                            log.error("read config from file " + xmlFile, e);
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    /**
     * Deletes a version folder only if no regular file in its pid directory shows that an instance
     * is running. Failures always count as "in use", so any doubt keeps the folder. anyMatch stops
     * at the first in-use file.
     */
    private void cleanUpPreviousVersions(Set<Path> previousVersionsPaths) {
        log.info("try to find old versions");
        // Falls back to the literal string "empty", so the owner comparison below never sees null.
        String currentUser = Optional.ofNullable(System.getProperty("user.name")).orElse("empty");
        previousVersionsPaths.forEach(path -> {
            try {
                log.info("candidate for remove is {}", path);
                Path instancesPath = path.resolve(Constants.LAUNCHED_APP_PID_DIR);
                boolean hasLocks;
                // If the pid directory is missing, Files.walk throws, and the outer catch logs the
                // error and keeps the folder.
                try (var pidFiles = Files.walk(instancesPath)) {
                    hasLocks = pidFiles
                        .filter(Files::isRegularFile)
                        .anyMatch(pidFile -> {
                            log.info("looking for lock on {}", pidFile);
                            try (
                                    var ch = FileChannel.open(pidFile, StandardOpenOption.READ, StandardOpenOption.WRITE);
                                    var lock = ch.tryLock()
                            ) {
                                if (lock == null) {
                                    log.info("{} is locked!", pidFile);
                                    return true;
                                } else {
                                    try {
                                        // For example, content of 4242, a line separator and then
                                        // user1 gives pid 4242 and owner user1. A file with a
                                        // single line has length 1 and counts as in use.
                                        String[] pidFileContent = readFromChannelToString(ch).split(System.lineSeparator());
                                        if (pidFileContent.length >= 2) {
                                            long pid = Long.parseLong(pidFileContent[0].trim());
                                            String pidOwner = pidFileContent[1].trim();
                                            log.info("check process {} for aliveness", pid);
                                            // Only processes owned by the current user are checked
                                            // for liveness. A pid owned by anyone else is assumed
                                            // to be alive.
                                            if (currentUser.equals(pidOwner)) {
                                                Optional<ProcessHandle> process = ProcessHandle.of(pid);
                                                // ProcessHandle.of is empty when no process has that
                                                // pid, and that case counts as not alive.
                                                boolean isProcessAlive = process.map(ProcessHandle::isAlive).orElse(false);
                                                log.info("process {} is alive = {}", pid, isProcessAlive);
                                                if (isProcessAlive) {
                                                    log.info("process {} is alive! skip removing {}", pid, path);
                                                }
                                                return isProcessAlive;
                                            } else {
                                                log.info("process owner is {} but current user is {}, can't check process aliveness, suppose it's alive", pidOwner, currentUser);
                                                return true;
                                            }
                                        } else { // invalid pid file
                                            log.warn("invalid pid file, content is {}", String.join(System.lineSeparator(), pidFileContent));
                                            return true;
                                        }
                                    } catch (Exception aliveCheckException) {
                                        log.error("can't check process aliveness. suppose it's alive", aliveCheckException);
                                        return true;
                                    }
                                }
                            } catch (Exception lockCheckException) {
                                log.error("can't check lock. suppose it's locked", lockCheckException);
                                return true;
                            }
                        });
                }

                if (hasLocks) {
                    log.info("candidate is used by other processes. skip removing {}", path);
                } else {
                    log.info("delete candidate  {}", path);
                    deleteDirectoryIfExists(path);
                }
            } catch (IOException e) {
                log.error("can't delete {}", path);
            }
        });
    }

    /**
     * Reads from the channel's current position, which is the start of the freshly opened file, up
     * to end of stream. It reads in 1024-byte chunks and decodes each chunk with the default
     * charset.
     */
    private String readFromChannelToString(FileChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        StringBuilder content = new StringBuilder();
        while (channel.read(buffer) != -1) {
            // flip exposes the bytes just read to decode, and clear readies the buffer for the
            // next read.
            buffer.flip();
            content.append(Charset.defaultCharset().decode(buffer));
            buffer.clear();
        }
        return content.toString();
    }

    /**
     * Removes the saved configuration, the log directory, the lib directory, and zip or jar files
     * that sit directly in the app root outside any version folder. Every failure is only logged,
     * so cleanup never fails the update. The first failure skips the remaining deletions.
     */
    private void cleanUpOldLayoutFiles(Path appRootDir) {
        try {
            log.info("remove old layout files");
            Files.deleteIfExists(appRootDir.resolve(Constants.LOCALLY_SAVED_CONFIG_FILE));
            deleteDirectoryIfExists(appRootDir.resolve(Constants.LAUNCHED_APP_LOG_DIR));
            deleteDirectoryIfExists(appRootDir.resolve("lib"));
            List<Path> files;
            // Depth 1 limits the scan to entries directly in the app root. This includes
            // update-<version>.zip archives but nothing inside the version folders.
            try (var topLevel = Files.walk(appRootDir, 1)) {
                files = topLevel
                    .filter(p -> Files.isRegularFile(p)
                            && (p.getFileName().toString().endsWith(".zip")
                            || p.getFileName().toString().endsWith(".jar"))
                    ).toList();
            }
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        } catch (Exception e) {
            log.error("can't remove old layout files", e);
        }
    }

    /**
     * Deletes depth-first: first each child listed by File.listFiles, then the path itself.
     * listFiles returns null for a plain file, so the same call also deletes single files.
     */
    private void deleteDirectoryIfExists(Path directory) throws IOException {
        if (Files.exists(directory)) {
            File[] files = directory.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectoryIfExists(file.toPath());
                }
            }
            Files.deleteIfExists(directory);
        }
    }

    /**
     * First checks that every listed file exists under files in the archive, so a missing entry
     * fails before anything is moved. Then it moves each file into toDir. Resolving an absolute
     * entry path returns that path. For example, with installDir /opt/p and toDir /opt/p/update,
     * the entry /opt/p/bin/run keeps bin/run after the two install-dir names and lands at
     * /opt/p/update/bin/run.
     */
    private void extractArchive(Archive archive, Path toDir, Path installDir) throws IOException {
        try (FileSystem zip = archive.openConnection()) {
            log.info("extract archive {} to path {}, installDir is {} !", archive.getLocation(), toDir, installDir);
            Path filesPath = zip.getPath("files");

            Map<Path, Path> files = new HashMap<>();
            for (FileMetadata file : archive.getFiles()) {
                Path path = FileUtils.resolve(filesPath, file.getPath().normalize());
                if (!Files.isRegularFile(path))
                    throw new IOException(path + ": File is missing or invalid");

                Path dest = toDir.resolve(file.getPath().normalize());
                Path fileRelativeToInstallDir = dest.subpath(installDir.getNameCount(), dest.getNameCount());
                Path fileRelativeToUpdateDir = toDir.resolve(fileRelativeToInstallDir);
                files.put(path, fileRelativeToUpdateDir);
            }

            for (Map.Entry<Path, Path> e : files.entrySet()) {
                if (e.getValue().getParent() != null)
                    Files.createDirectories(e.getValue().getParent());

                FileUtils.secureMoveFile(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes to the configuration's base path with the default charset. A failure is only logged,
     * so the install still counts as done, and that version then has no saved configuration for
     * buildVersionsHistoryMap to find.
     */
    private void saveConfiguration(Configuration config) {
        try (var fw = new FileWriter(config.getBasePath().resolve(Constants.LOCALLY_SAVED_CONFIG_FILE).toFile())) {
            config.write(fw);
            fw.flush();
        } catch (IOException e) {
            log.error("saveConfiguration error", e);
        }
    }

    private Path tmpDir() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Applies action to every file below path that passes filter. Directories are never passed to
     * filter. Unreadable files and directory errors are ignored, so one failure does not stop the
     * walk. Links are not followed.
     */
    private void walkDirectory(Path path, Predicate<Path> filter, Consumer<Path> action) throws IOException {
        Files.walkFileTree(path, new FileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (filter.test(file)) {
                    action.accept(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Adds the owner-execute bit to the existing permissions and leaves the other bits as they
     * are. On Windows nothing changes. IOExceptions are logged and do not stop the walk.
     */
    private void setExecutable(Path executableFile) {
        if (OS.CURRENT != OS.WINDOWS) {
            try {
                var permissions = Files.getPosixFilePermissions(executableFile);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                Files.setPosixFilePermissions(executableFile, permissions);
                log.info("make {} executable", executableFile);
            } catch (IOException e) {
                log.error("setExecutable error", e);
            }
        }
    }
}
