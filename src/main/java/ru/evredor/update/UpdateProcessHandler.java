/*
 * Receives update4j callbacks and mirrors them onto an UpdateProgressView as Russian phase and
 * status text and two progress bars. The total bar is split in two. Checking fills its first (1 -
 * download share), downloading fills the rest, and it then stays at 0.99 until success sets it to
 * 1. Files are fetched through the client returned by http.getHttp(). init should run first,
 * because it stores the context that getResult returns and reads the version shown in phase names.
 */
package ru.evredor.update;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.FileMetadata;
import org.update4j.UpdateContext;
import org.update4j.service.UpdateHandler;

import ru.evredor.Constants;
import ru.evredor.ui.UpdateProgressView;

public class UpdateProcessHandler implements UpdateHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final UpdateProgressView view;
    /**
     * This value is derived in the constructor as 1 minus the download share. For example, a
     * download share of 0.8 leaves 0.2 for checking.
     */
    private final float updatesCheckFrac;
    private final float updatesDownloadFrac;
    private final UpdaterHttpClient http;
    private Optional<String> version = Optional.empty();
    private UpdateContext context;
    private ConcurrentHashMap<FileMetadata, InputStream> downloadStreams = new ConcurrentHashMap<>();

    /**
     * Nothing bounds updatesDownloadFrac. A value outside 0 to 1 makes the check share negative or
     * greater than 1, and the total bar then leaves that range.
     */
    public UpdateProcessHandler(UpdaterHttpClient http, UpdateProgressView view, float updatesDownloadFrac) {
        this.view = view;
        this.updatesDownloadFrac = updatesDownloadFrac;
        this.updatesCheckFrac = 1f - updatesDownloadFrac;
        this.http = http;
    }


    public void setUpdateVersion(String version) {
        log.info("set updating application version = {}", version);
        // Because ofNullable is used, passing null clears any version set earlier.
        this.version = Optional.ofNullable(version);
    }

    @Override
    public void init(UpdateContext context) throws Throwable {
        this.context = context;
        // The version is replaced only when the property resolves to a non-null value. Otherwise
        // any version already given through setUpdateVersion is kept.
        Optional.ofNullable(context.getConfiguration().getResolvedProperty(Constants.UPDATER_PROP_APP_VERSION)).ifPresent(this::setUpdateVersion);
    }

    @Override
    public void startCheckUpdates() throws Throwable {
        // trim drops the trailing space that remains when no version is known.
        String phaseName = "Проверка обновлений "+version.orElse("");
        view.setPhaseName(phaseName.trim());
    }
    @Override
    public boolean shouldCheckForUpdate(FileMetadata file) {
        // Every file in the configuration goes through the check.
        return true;
    }

    @Override
    public void startCheckUpdateFile(FileMetadata file) throws Throwable {
        view.setStatusText("Поверка обновлений "+file.getPath().getFileName());
    }

    @Override
    public void doneCheckUpdateFile(FileMetadata file, boolean requires) throws Throwable {
        // A file that needs no update leaves the previous status text in place.
        if(requires){
            view.setStatusText("Файл "+file.getPath().getFileName() + " требует обновления");
        }
    }

    @Override
    public void updateCheckUpdatesProgress(float frac) throws Throwable {
        view.setPhaseProgress(frac);
        // With a check share of 0.2, a check fraction of 0.5 puts the total bar at 0.1.
        view.setTotalProgress(frac*updatesCheckFrac);
    }

    @Override
    public void doneCheckUpdates() throws Throwable {
        view.setPhaseName("");
        view.setPhaseProgress(0);
        // This pins the total bar to the end of the check share, even if the last progress
        // callback fell short of 1.
        view.setTotalProgress(updatesCheckFrac);
    }

    @Override
    public void startDownloads() throws Throwable {
        String phaseName = "Загрузка обновлений "+ version.orElse("");
        view.setPhaseName(phaseName.trim());
    }

    @Override
    public InputStream openDownloadStream(FileMetadata file) throws Throwable {
        HttpRequest req = HttpRequest.newBuilder()
                .GET()
                .uri(file.getUri())
                .build();

        // The call blocks until the response headers arrive. The body is then streamed as the
        // library reads it.
        InputStream stream = http.getHttp().send(req, HttpResponse.BodyHandlers.ofInputStream()).body();
        downloadStreams.put(file, stream);
        return stream;
    }

    @Override
    public void startDownloadFile(FileMetadata file) throws Throwable {
        view.setStatusText("файл "+file.getPath().getFileName());
    }

    @Override
    public void updateDownloadFileProgress(FileMetadata file, float frac) throws Throwable {
    }

    @Override
    public void updateDownloadProgress(float frac) throws Throwable {
        view.setPhaseProgress(frac);
        // With a check share of 0.2 and a download share of 0.8, a download fraction of 0.5 gives
        // 0.2 + 0.4 = 0.6.
        view.setTotalProgress(updatesCheckFrac + (frac * updatesDownloadFrac));
    }

    @Override
    public void validatingFile(FileMetadata file, Path tempFile) throws Throwable {
        view.setStatusText("проверка "+file.getPath().getFileName());
    }

    @Override
    public void doneDownloadFile(FileMetadata file, Path tempFile) throws Throwable {
        log.info("file {} has been downloaded into {}", file.getPath().getFileName(), tempFile.toAbsolutePath());
    }

    @Override
    public void doneDownloads() throws Throwable {
        String phaseName = "Обновления загружены "+ version.orElse("");
        view.setPhaseName(phaseName.trim());
        view.setPhaseProgress(0);
        // The bar is held just short of full, so only succeeded() sets it to 1.
        view.setTotalProgress(0.99f);
    }
    @Override
    public void failed(Throwable t) {
        view.setPhaseName("Ошибка");
        view.setPhaseProgress(0);
        // The throwable's message is shown as the status, while the log gets the full stack trace.
        view.setStatusText(t.getMessage());
        log.error("",t);
    }
    @Override
    public void succeeded() {
        view.setPhaseName("Обновление завершено");
        view.setPhaseProgress(0);
        view.setStatusText("");
        view.setTotalProgress(1f);
    }
    @Override
    public void stop() {

    }

    @Override
    public Object getResult() {
        // Returns the context stored by init, or null if init has not run.
        return context;
    }
}
