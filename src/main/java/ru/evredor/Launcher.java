/*
 * Runs the updater: it shows a JavaFX progress window and updates the launcher platform, and if
 * that produced an update it asks the user to restart and exits. Otherwise it loads and updates
 * the business application's remote configuration, closes the UI and forks that application as a
 * separate JVM with computed options, then exits with code 0. The command-line main(String[]) and
 * the update4j delegate main(List) both go through updateAndBootstrap. A failure anywhere in that
 * sequence is shown in the progress window, which then becomes closeable, and closing it exits.
 */
package ru.evredor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.Configuration;
import org.update4j.inject.InjectSource;
import org.update4j.inject.Injectable;
import org.update4j.service.Delegate;

import ru.evredor.bootstrap.BusinessApplicationBootstrap;
import ru.evredor.ui.UIFactory;
import ru.evredor.ui.UpdateProgressView;
import ru.evredor.update.UpdateException;
import ru.evredor.update.Updater;
import ru.evredor.update.UpdaterHttpClient;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
 * Entry point of application. Doesn't support other features except update. Prepares application for
 * starting and starts business application {@link ru.evredor.bootstrap.BusinessApplicationBootstrap}
 *
 */
public class Launcher implements Delegate, Injectable {

    private final static Logger log = LoggerFactory.getLogger(Launcher.class);

    static {
        // Set in a static initializer so they are in place before any AWT or Swing class starts;
        // both properties only take effect on macOS.
        System.setProperty("apple.laf.useScreenMenuBar", "false");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Платформа \"Квартплата 24\"");
        try {
            SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
        } catch (Exception e) {
            log.error("SysOutOverSLF4J initialization failed", e);
        }
    }

    private final UpdateProgressView viewOperator;
    private final Updater updater;
    @InjectSource(target = "args")
    private final List<String> businessArgs = new ArrayList<>(0);

    public List<String> getBusinessArgs() {
        return businessArgs;
    }

    public Launcher() throws Exception {
        // Keeps the JavaFX runtime alive after the splash stage closes, so later dialogs and the
        // error view can still use it.
        Platform.setImplicitExit(false);
        viewOperator = UIFactory.createUpdaterView(Constants.SPLASH_SCREEN_WIDTH, Constants.SPLASH_SCREEN_HEIGHT);
        updater = new Updater(
                viewOperator,
                UpdaterHttpClient.instance(),
                ResourcesProvider.loadPublicKey(Constants.UPDATER_PUBLIC_KEY_PATH));
        viewOperator.setCloseAction(() -> {
            log.info("exit on action");
            Launcher.exit(0);
        });
    }

    public static void main(final String[] args) throws Exception {
        Launcher.updateAndBootstrap(new Launcher(), Arrays.asList(args));
    }

    private static void exit(int retCode) {
        log.info("stopping JavaFX Platform on app stop");
        UIFactory.terminateUI();

        log.info("client bootstrap is stopped. exit with code {}", retCode);
        System.exit(retCode);
    }

    @Override
    public void main(List<String> args) {
        Launcher.updateAndBootstrap(this, args);
    }

    /**
     * Expects the install dir, platform config URL and application config URL, then any business
     * args. With fewer than three entries get throws and the catch below shows the error. Example:
     * [dir, p.xml, a.xml, -x] gives bargs [-x]; bargs is a subList view of args.
     */
    private static void updateAndBootstrap(final Launcher instance, List<String> args) {
        try {
            String installDir = args.get(0);
            String platformConfigUrl = args.get(1);
            String applicationConfigUrl = args.get(2);
            final List<String> bargs = args.subList(3, args.size());

            log.info("install-dir={}", installDir);
            log.info("platform-update-url={}", platformConfigUrl);
            log.info("application-update-url={}", applicationConfigUrl);
            log.info("business application args={}", String.join(",", bargs));

            // Published as a system property because BusinessApplicationBootstrap reads it back to
            // pass -DinstallDir to the child.
            System.setProperty(Constants.SYS_PROP_INSTALL_DIR, installDir);
            // update platform
            try {
                // A failed platform update is logged but not fatal; control still reaches the
                // isPlatformUpdated check and the launch proceeds.
                instance.updater.updateBootstrapPlatform(platformConfigUrl);
            } catch (UpdateException ue) {
                log.error("can't update platform", ue);
                log.warn("Trying start platform as is");
            }

            // After a platform update the launcher asks for a restart instead of starting the
            // business application.
            if (instance.updater.isPlatformUpdated()) {
                instance.viewOperator.closeProgressView();
                try {
                    UIManager.setLookAndFeel(
                            UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    log.error("couldn't set look and feel", e);
                }
                log.info("show platform update message");
                // join waits on the dialog's result, so exit runs only after the dialog has
                // finished.
                UIFactory.createHtmlInformationDialog(
                    "Обновление",
                        "<html>" +
                                "<h3>Платформа \"Квартплата 24\" обновлена для правильной работы приложения перезапустите его</h3>" +
                                "</html>"
                ).join();
                log.info("exit");
                Launcher.exit(0);
            } else {
                log.info("destroying updater view");
                instance.viewOperator.closeProgressView();

                // call business application update
                Configuration applicationConfig = instance.updater.loadRemoteConfiguration(applicationConfigUrl);
                // The configuration loaded from applicationConfigUrl is used for the update and
                // then reused for the launch, which takes its classpath and main class from it.
                instance.updater.updateBusinessApplication(applicationConfig);
                UIFactory.terminateUI();

                BusinessApplicationBootstrap bootstrapper =
                        new BusinessApplicationBootstrap(Constants.javaExecutablePath(), applicationConfig, applicationConfigUrl);
                bootstrapper.startProcess(calculateJVMOpts(applicationConfig), bargs);
                Launcher.exit(0);
            }
        } catch (Throwable e) {
            // Catches Throwable so errors also reach the window; getMessage can be null. The
            // process then stays up showing the error until the close action exits it.
            log.error("", e);
            instance.viewOperator.showError(e.getMessage());
            instance.viewOperator.setCloseable(true);
        }
    }

    /**
     * Example on macOS with guiFramework unset: the mode defaults to swt+jfx, so
     * -XstartOnFirstThread is added; with additionalVMOpt -Xmx1g,-Dx=1 the result is
     * -XstartOnFirstThread, -Xmx1g, -Dx=1, -client, -DlaunchMode=newUpdater.
     */
    private static List<String> calculateJVMOpts(Configuration applicationConfig) {
        ArrayList<String> res = new ArrayList<>();
        String appGuiMode = Optional
                .ofNullable(applicationConfig.getResolvedProperty("guiFramework"))
                .orElse("swt+jfx").toLowerCase().trim();
        String additionalVMOpt = Optional
                .ofNullable(applicationConfig.getResolvedProperty("additionalVMOpt"))
                .orElse("").trim();
        String osName = System.getProperty("os.name").toLowerCase();
        // SWT on macOS needs the process main thread, which -XstartOnFirstThread gives; contains
        // means any mode naming swt qualifies.
        if (osName.contains("mac") && appGuiMode.contains("swt")) {
            res.add("-XstartOnFirstThread");
        }
        if (osName.contains("windows")) {
            res.add("-Dprism.allowhidpi=false");
            res.add("--add-opens=javafx.controls/javafx.scene.control.skin=ALL-UNNAMED");
        }
        if (!additionalVMOpt.isEmpty()) {
            // Pieces are split on commas and not trimmed one by one, so a space after a comma
            // stays part of the next option.
            res.addAll(Arrays.asList(additionalVMOpt.split(",")));
        }
        res.add("-client");
        res.add("-DlaunchMode=newUpdater");

        return res;
    }


    @SuppressWarnings("unused")
    private static void runTestView() throws Exception {
        System.setProperty(Constants.SYS_PROP_INSTALL_DIR, "/tmp/kvp24");

        UpdateProgressView viewOperator = UIFactory.createUpdaterView(Constants.SPLASH_SCREEN_WIDTH, Constants.SPLASH_SCREEN_HEIGHT - 10);
        viewOperator.setCloseAction(() -> {
            log.info("exit on action");
            Launcher.exit(0);
        });

        viewOperator.showProgressView();
        viewOperator.setPhaseName("Test");
        viewOperator.setStatusText("Bzzzz");
        viewOperator.setPhaseProgress(0.3f);
        viewOperator.setTotalProgress(0.2f);

        Updater updater = new Updater(
                viewOperator,
                UpdaterHttpClient.instance(),
                ResourcesProvider.loadPublicKey(Constants.UPDATER_PUBLIC_KEY_PATH));

        String platformConfigUrl = "http://updates.example/update-client-bootstrap-linux-64.xml";
        Configuration cfg = updater.loadRemoteConfiguration(platformConfigUrl);
        log.info("DONE -> {}", cfg.getFiles().size());
    }

}
