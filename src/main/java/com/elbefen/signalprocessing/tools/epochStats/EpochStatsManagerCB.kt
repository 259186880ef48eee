package com.elbefen.signalprocessing.tools.epochStats

/**
 * This interface describe the CB on the samples cumulated event over one durations called epoch.
 */
interface EpochStatsManagerCB {

    // Called when sampling was started.
    fun onSessionStarted()

    // epochId: Started at BASELINE_EPOCH_INDEX (0). Verify isBaselineInProgress() to tell
    // the baseline epoch apart from the following epochs.
    fun onSessionEpochStarted(epochId: Int)

    /**
     * EpochStatsManager always passes -1; InvalidParameterException thrown here is ignored.
     */
    fun onSessionEpochFinished(epochId: Int)

    /**
     * Called when a finite session passes its last epoch.
     */
    fun onSessionFinished()
}
