/*
 * Base for analysis algorithms: a subclass supplies computeResult and buildReport, and callers go
 * through execute for a bare result or analyze for a finished report. Both entry points first
 * store the progress listener and pick the active options, preferring a preset given to the
 * constructor. The progress and message helpers all route to that one shared listener, so it must
 * be set before any of them runs. parallelProcess runs numbered tasks on a thread pool in batches
 * and hands their results back in index order on the calling thread.
 */
package com.solrirel.analysis;

import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.AlgorithmObserver;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.ThreadPool;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class AbstractAlgorithm<D extends AbstractAnalysis, E extends AnalysisResult> {

	private AlgorithmPlugin plugin;
	
	/**
	 * Shared by every progress helper; null until setMonitor, execute or analyze assigns it, and
	 * the helpers dereference it without a check.
	 */
	private ProgressListener monitor;
	private AlgorithmHandler handler;
	private AlgorithmObserver observer;
	/** The run's context while analyze runs (data file and its groups); null for a plain execute. */
	private AnalysisContext context;

	/**
	 * When non-null, used on every run in place of options built from the save file.
	 */
	private final AnalysisOptions presetDataSet;
	/**
	 * Reassigned at the start of each execute or analyze, so subclasses should read it only from
	 * computeResult onward.
	 */
	protected AnalysisOptions activeDataSet;

	public AbstractAlgorithm(final AlgorithmPlugin algorithmPlugin, final AnalysisOptions preset) {
		this.plugin = algorithmPlugin;
		this.presetDataSet = preset;
	}

	public AbstractAlgorithm(final AlgorithmPlugin algorithmPlugin) {
		this(algorithmPlugin, null);
	}

	public AnalysisOptions getPresetDataSet() {
		return presetDataSet;
	}

	protected final void reportMessage(final ITranslationKey message) {
		// A zero-step handle that is started and finished at once, so the message appears without
		// an open progress span.
		ProgressHandle handle = monitor.createHandle(message, 0);
		monitor.start(handle);
		monitor.finish(handle);
	}

	protected final void postMessage(final ITranslationKey message) {
		monitor.message(message);
	}

	protected final boolean isActive() {
		return !monitor.isCancelled();
	}

	protected final ProgressHandle startProgress(final int expectedSteps, final ITranslationKey message) {
		ProgressHandle handle = monitor.createHandle(message, expectedSteps);
		monitor.start(handle);
		return handle;
	}

	protected <C> Matrix<C, String> transpose(final Matrix<String, C> sourceMatrix) {
		return sourceMatrix.transpose();
	}

	private AnalysisOptions resolveOptions(D analysisConfig, ModelFileSettings saveFile) {
		// Without a preset, options come from the saved data settings' algorithm and the config's
		// options key, so saveFile must then be non-null.
		return presetDataSet != null ? presetDataSet : AnalysisOptions.create(saveFile.getDataSettings().getAlgorithm(), analysisConfig.getOptionsKey());
	}

	protected abstract E computeResult(D analysisConfig, ModelFileSettings modelSave);

	protected final void finishProgress(final ProgressHandle handle) {
		monitor.finish(handle);
	}

	protected List<HeaderMatrix<String, String, String>> buildHeaders(D analysisConfig, E result) {
		return Collections.emptyList();
	}

	public final ProgressListener getMonitor() { return monitor; 	}

	public AlgorithmHandler getHandler() { return handler; }

	public AlgorithmObserver getObserver() { return observer; }

	protected AnalysisContext getContext() { return context; }

	public AlgorithmPlugin getPlugin() { return plugin; }

	public void setObserver(AlgorithmObserver observer) {
		this.observer = observer;
	}

	public void setHandler(AlgorithmHandler handler) {
		this.handler = handler;
	}

	public void setMonitor(ProgressListener monitor) {
		this.monitor = monitor;
	}

	public E execute(final D algoConfig, final ModelFileSettings modelSave, final ProgressListener monitor) {
		this.monitor = monitor;
		activeDataSet = resolveOptions(algoConfig, modelSave);
		// A null sample matrix passes; only a present matrix with zero rows is rejected before any
		// computation.
		if (algoConfig.getSampleMatrix()!=null && algoConfig.getSampleMatrix().rows() < 1) {
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(0);
		}
		return computeResult(algoConfig, modelSave);
	}

	protected abstract AbstractAlgorithmReport<D,E> buildReport(final D analysisConfig, final E result, final ModelFileSettings modelSave);

	public AlgorithmReport analyze(final D analysisConfig, final ModelFileSettings modelSaveFile, final AnalysisContext analysisCallbacks, final ProgressListener monitor) {
		this.monitor = monitor;
		this.context = analysisCallbacks;
		activeDataSet = resolveOptions(analysisConfig, modelSaveFile);
		E result = execute(analysisConfig, modelSaveFile, monitor);
		// A cancelled run yields null instead of a report, so callers of analyze must check for
		// it.
		if (!monitor.isCancelled()) {
			return buildReport(analysisConfig, result, modelSaveFile).createReport(analysisCallbacks);
		} else {
			return null;
		}
	}

	protected final void updateProgress(final ProgressHandle handle, final int currentIndex) {
		// A null message updates only the step count and leaves the text as it was.
		monitor.update(handle, null, currentIndex);
	}

	protected final void updateProgress(final ProgressHandle handle, final int currentIndex, final ITranslationKey message) {
		monitor.update(handle, message.translation(), currentIndex);
	}

	protected void runWithProgress(final ITranslationKey message, final Runnable task) {
		if (isActive()) {
			ProgressHandle monitor = startProgress(1, message);
			task.run();
			finishProgress(monitor);
		}
	}

	/**
	 * Task i comes from item2task.apply(i) for i from 0 to numSteps - 1, and each output reaches
	 * task2result with its index, in index order, on the calling thread.
	 */
	protected <OUT> void parallelProcess(final ITranslationKey message, final int numSteps, final boolean cpuBound, final Function<Integer, Callable<OUT>> item2task, final BiConsumer<Integer, OUT> task2result) {
		ProgressHandle monitor = startProgress(numSteps, message);
		ExecutorService executorService = ThreadPool.executor(cpuBound);
		try {
			// Batch size is numSteps / 10 clamped to 10000..50000: 200000 steps give batches of
			// 20000, while 5000 steps give one batch of 10000 that covers them all.
			final int interval0 = Math.min(50000, Math.max(10000, numSteps / 10));
			// Pause between batches in milliseconds: 500 per whole 10000 of batch size, at least
			// 500, so a batch of 20000 gives 1000 and one of 50000 gives 2500.
			final int interval1 = Math.max(1, interval0 / 10000)  * 500;
			for (int offset = 0; offset < numSteps; offset += interval0) {
				// The first batch starts at once; each later one first shows a consolidating
				// message and waits interval1.
				if (offset > 0) {
					updateProgress(monitor, offset + 1, Messages.common_consolidating);
					try {
						Thread.sleep(interval1);
					} catch (InterruptedException ex) {
						AnalysisErrorType.PARALLEL_PROCESSING_FAIlED.handle(ex);
					}
				}
				// Only the current batch is submitted, which bounds how many pending futures and
				// outputs are held at once.
				List<Future<OUT>> futures = IntStream.range(offset, Math.min(offset + interval0, numSteps))
					.mapToObj(item2task::apply).map(executorService::submit).collect(Collectors.toList());
				for (int i = 0; i < futures.size(); i++) {
					final int job = offset + i;
					Future<OUT> future = futures.get(i);
					// After cancellation each remaining future is cancelled instead of awaited;
					// later batches are still submitted and cancelled the same way.
					if (isActive()) {
						try {
							OUT output = future.get();
							// Drops the list's reference to the finished future so its output can
							// be collected before the batch ends.
							futures.set(futures.indexOf(future), null); //zero previous future to minimize memory foodprint
							task2result.accept(job, output);
						} catch (InterruptedException ex) {
							AnalysisErrorType.PARALLEL_PROCESSING_FAIlED.handle(ex);
						} catch (ExecutionException ex) {
							// An AnalysisException thrown by a task is rethrown unwrapped and ends
							// the loop; any other failure goes to the error type's handler.
							if (ex.getCause() instanceof AnalysisException) {
								throw (AnalysisException)ex.getCause();
							} else {
								AnalysisErrorType.PARALLEL_PROCESSING_FAIlED.handle(ex);
							}
						}
					} else {
						future.cancel(true);
					}
					// Jobs 0, 5, 10 and so on update the count, shown as job + 1 of numSteps.
					if (job % 5 == 0) { // update msg only every 5th job
						updateProgress(monitor, job + 1, Messages.common_x_of_y.withParameters(job + 1, numSteps));
					}
				}
			}
		} finally {
			// Runs on success, cancellation or exception, so the pool is shut down and the handle
			// finished with the full count in every case.
			executorService.shutdown();
			updateProgress(monitor, numSteps, Messages.common_x_done.withParameters(numSteps));
			finishProgress(monitor);
		}
	}

}
