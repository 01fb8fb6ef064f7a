/*
 * Forks the business application as a separate JVM described by an update4j configuration.
 * startProcess assembles the command line from the java binary, the given options, directory
 * properties, a classpath and the configuration's launcher class, then starts it in the
 * configuration's base directory. The resulting handle is kept so awaitExitCode can later block
 * until that process ends.
 */
package ru.evredor.bootstrap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.Configuration;
import org.update4j.OS;

import ru.evredor.Constants;

public class BusinessApplicationBootstrap {

    private final static Logger log = LoggerFactory.getLogger(BusinessApplicationBootstrap.class);

    private final Path javaExecutable;
    private final Configuration applicationConfig;
    private final String updatesCheckUrl;

    private Optional<ProcessHandle> startedProcess = Optional.empty();

    public BusinessApplicationBootstrap(final Path javaExecutable, final Configuration applicationConfig, final String updatesCheckUrl) {
        this.javaExecutable = javaExecutable;
        this.applicationConfig = applicationConfig;
        this.updatesCheckUrl = updatesCheckUrl;
    }

    public ProcessHandle startProcess(List<String> jvmOpts, List<String> bargs) throws Exception {
        log.info("Business application is launching with args [{}]", String.join(", ", bargs));

        String mainClassName = applicationConfig.getLauncher();
        Path workDir = applicationConfig.getBasePath();
        String logDirName = workDir.resolve(Constants.LAUNCHED_APP_LOG_DIR).toString();
        String installDirName = System.getProperty(Constants.SYS_PROP_INSTALL_DIR);

        // Keeps classpath files with no OS or the current OS, joined with the platform separator:
        // a.jar and b.jar become a.jar;b.jar on Windows and a.jar:b.jar elsewhere.
        String classpath = applicationConfig
                .getFiles()
                .stream()
                .filter(file -> (file.getOs() == null || file.getOs() == OS.CURRENT) && file.isClasspath())
                .map(file -> file.getPath().normalize().toString())
                .collect(Collectors.joining(OS.CURRENT == OS.WINDOWS ? ";" : ":"));

        List<String> commands = new ArrayList<>();
        commands.add(javaExecutable.toAbsolutePath().toString());
        commands.addAll(jvmOpts);
        commands.add("-DworkDir=" + workDir);
        commands.add("-DlogDir=" + logDirName);
        // If the installDir property is unset, string concatenation passes the literal text null.
        commands.add("-DinstallDir=" + installDirName);
        commands.add("-cp");
        commands.add(classpath);
        commands.add(mainClassName);
        // Arguments before the main class go to the JVM; -url and bargs after it reach the
        // application's main method.
        commands.add("-url=" + updatesCheckUrl);
        commands.addAll(bargs);

        log.info("fork java process [{}]", String.join(" ", commands));

        ProcessBuilder processBuilder = new ProcessBuilder(commands)
                .directory(applicationConfig.getBasePath().toFile())
                .inheritIO();
        Process process = processBuilder.start();
        ProcessHandle handle = process.toHandle();
        startedProcess = Optional.of(handle);
        return handle;
    }

    /**
     * Returns empty if startProcess never ran, otherwise blocks until the process ends. The value
     * is a status, not the child's exit code: 0 after the exit future completes normally, -1 if it
     * failed.
     */
    public Optional<Integer> awaitExitCode() {
        return startedProcess.map(ProcessHandle::onExit)
                .map(appFuture -> appFuture.handleAsync((proc, error) -> {
                    if (proc != null) {
                        log.info("business application completed. is alive ? {}", proc.isAlive());
                        proc.destroy();
                        return 0;
                    } else if (error != null) {
                        log.info("business application failed", error);
                        return -1;
                    } else {
                        return -2;
                    }
                }).join());
    }
}
