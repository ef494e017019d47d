/*
 * Runs the configured analysis on each dataset that DatasetLoader supplies, as a background JavaFX
 * Task, and collects one report per dataset keyed by its translated label. call() hands off to
 * computeResults, which sets the title, resets the display, loads the datasets and runs a freshly
 * prepared algorithm on each, stopping between datasets once the task is cancelled. The task is
 * also the ProgressDispatcher for the loader and the algorithms: startStep registers a
 * ProgressEntry under a new handle, and every later update recomputes overall progress from all
 * registered entries. Every failure is shown on the display and ends in a null result.
 */
package com.solrirel.ui.background;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressDispatcher;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.bootstrap.Dataset;
import com.solrirel.bootstrap.DatasetLoader;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensecheck.AlgorithmReport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A {@link Task} that runs the selected calculation method on every loaded dataset and collects the
 * results per dataset label. Progress of the individual steps is summed up and reported through the task's
 * progress and message.
 */
@AllArgsConstructor
public class CalculationTask extends Task<Map<String, AlgorithmReport>> implements ProgressDispatcher {

    private final AnalysisContext context;
    /**
     * Insertion-ordered record of every step started during the run. Entries are never removed, so
     * finished and cancelled steps keep counting toward the totals. Every access is synchronized
     * on the map itself.
     */
    private final Map<ProgressHandle, ProgressEntry> progressEntries = new LinkedHashMap<>();

    protected Map<String, AlgorithmReport> computeResults() throws Exception {
        try {
            updateTitle(context.getAlgorithmPlugin().getTranslationKey().translation());
            context.getDisplay().reset();
            List<Dataset> datasets = new DatasetLoader(context, this).loadDatasets();
            // If the loader yields no list, the run ends with a null result and no summary is
            // shown.
            if (datasets == null) {
                return null;
            }
            Map<String, AlgorithmReport> dataName2Result = new LinkedHashMap<>();
            for (Dataset ds : datasets) {
                // Cancellation is checked here only between datasets, so a dataset whose analysis
                // has already begun is not interrupted by this loop.
                if (isCancelled()) {
                    break;
                }
                context.getDisplay().startDataset(ds.getName());
                AlgorithmReport result = runAlgorithm(ds);
                // A dataset whose analysis returns null is left out, so the map can hold fewer
                // entries than there are datasets.
                if (result != null) {
                    // Keys are translated labels, so a later dataset with the same label replaces
                    // the earlier one's report.
                    dataName2Result.put(ds.getLabelKey().translation(), result);
                }
            }
            // A cancelled run, or one in which no dataset produced a report, returns null rather
            // than an empty map.
            if (isCancelled() || dataName2Result.isEmpty()) {
                return null;
            }
            context.getDisplay().showSummary(Messages.AlgorithmDialog_all_calculations_done.translation());
            return dataName2Result;
        } catch (AnalysisException ae) {
            context.getDisplay().reportError(ae);
            return null;
        } catch (DataFileException dfe) {
            context.getDisplay().reportError(AnalysisErrorType.PROBLEM_WITH_DATAFILE);
            return null;
        } catch (Throwable e) {
            context.getDisplay().reportError(AnalysisErrorType.UNEXPECTED_ERROR);
            ErrorReporter.log(e);
            return null;
        }
    }

    /**
     * Prepares a new algorithm instance for every dataset, so no algorithm state carries over from
     * one dataset to the next.
     */
    private AlgorithmReport runAlgorithm(Dataset dataSet) throws AnalysisException {
        AbstractAlgorithm algo;
        try {
            algo = context.getAlgorithmPlugin().prepareAlgorithm();
        } catch (Throwable ex) {
            // A preparation failure is wrapped here and then caught by the Throwable branch of
            // computeResults, which reports it as an unexpected error.
            throw new RuntimeException(ex);
        }
        algo.setHandler(context.getHandler());
        algo.setObserver(context.getObserver());
        algo.setMonitor(this); //for notifications about progress in loading/executing
        // This task is passed both as the monitor and as the last argument, so all progress from
        // the analysis goes through startStep and updateStep.
        return algo.analyze(dataSet.getAnalysis(), context.getSettings(), context, this);
    }

    @Override
    public ProgressHandle startStep(ITranslationKey key, int totalWork) {
        ProgressHandle handle = new ProgressHandle();
        ProgressEntry entry = new ProgressEntry(handle, key.translation(), totalWork);
        synchronized (progressEntries) {
            // The entry is registered before the display sees it, so the first update that uses
            // the returned handle always finds it.
            progressEntries.put(handle, entry);
        }
        context.getDisplay().addEntry(entry);
        return handle;
    }

    @Override
    public void setStatus(ITranslationKey key) {
        context.getDisplay().setStatus(key);
    }

    @Override
    public void finishStep(ProgressHandle handle) {
        // The handle must come from startStep. Otherwise findEntry returns null and the next line
        // throws.
        ProgressEntry entry = findEntry(handle);
        entry.markFinished();
        refreshProgress(entry);
    }

    @Override
    public void cancelStep(ProgressHandle handle) {
        ProgressEntry entry = findEntry(handle);
        // Cancelling leaves doneWork unchanged, so the step's unfinished work stays in the total
        // and overall progress can stay below 1.
        entry.markCancelled();
        refreshProgress(entry);
    }

    @Override
    public void updateStep(ProgressHandle handle, String message, int doneWork) {
        ProgressEntry entry = findEntry(handle);
        entry.setMessage(message);
        entry.setProgress(doneWork);
        refreshProgress(entry);
    }

    private ProgressEntry findEntry(ProgressHandle handle) {
        synchronized (progressEntries) {
            return progressEntries.get(handle);
        }
    }

    /**
     * Overall progress is the sum of done work over the sum of total work. Example: one step with
     * total 100 is finished (100 done) and another with total 50 has 20 done, which gives
     * updateProgress(120, 150), or 0.8. The message shown is the latest one of the entry that
     * changed.
     */
    private void refreshProgress(ProgressEntry entry) {
        synchronized (progressEntries) {
            int totalWork = progressEntries.values().stream().mapToInt(ProgressEntry::getTotalWork).sum();
            int doneWork = progressEntries.values().stream().mapToInt(ProgressEntry::getDoneWork).sum();
            updateProgress(doneWork, totalWork);
            updateMessage(entry.getMessage());
        }
    }

    @Override
    protected Map<String, AlgorithmReport> call() throws Exception {
        // Task runs this on its background thread.
        return computeResults();
    }

    /**
     * One progress step as the display shows it: its message, the work expected and done, and
     * whether it ended (finished or cancelled). A finished step counts as fully done.
     */
    @Getter
    public static class ProgressEntry {
        private final ProgressHandle handle;
        private final int totalWork;
        /**
         * Volatile because progress callbacks write these fields while refreshProgress and the
         * display read them.
         */
        private volatile String message;
        private volatile int doneWork;
        private volatile boolean finished;
        private volatile boolean cancelled;

        ProgressEntry(ProgressHandle handle, String message, int totalWork) {
            this.handle = handle;
            this.message = message;
            // A negative total is stored as 0, so a step can never reduce the overall total.
            this.totalWork = Math.max(0, totalWork);
        }

        /** A null message keeps the last one. */
        void setMessage(String message) {
            if (message != null) {
                this.message = message;
            }
        }

        void setProgress(int doneWork) {
            // Clamped to 0..totalWork. Example: with a total of 50, a value of 70 is stored as 50
            // and a value of -5 as 0.
            this.doneWork = Math.max(0, Math.min(doneWork, totalWork));
        }

        void markFinished() {
            finished = true;
            // A finished step counts fully even if it never sent an update.
            doneWork = totalWork;
        }

        void markCancelled() {
            cancelled = true;
        }
    }
}
