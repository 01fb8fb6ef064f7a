/*
 * Progress window contract driven by the update handler: text setters label the current phase and
 * file, while the progress setters take fractions.
 */
package ru.evredor.ui;

public interface UpdateProgressView {
    void setStatusText(String statusText);
    void setPhaseName(String phaseName);
    void setPhaseProgress(double phaseProgress);
    void setTotalProgress(double totalProgress);
    void showProgressView();
    void closeProgressView();
    void showError(String errorMessage);
    void setStatusTextAndPhaseName(String statusText, String phaseName);
    void setCloseable(boolean closeable);
    void setCloseAction(Runnable runnable);
}
