package com.elbefen.signalprocessing.tools.epochStats

/**
 * Enumeration to track current state of the class.
 */
enum class STATES {
    /**
     * Samples are dropped in this state.
     */
    INITIAL,                    // Initial Value
    IDLE,                       // When doing no stat calculations
    COMPILING_BASELINE_STATS,   // Gathering / compiling base  session stats
    COMPILING_EPOCH_STATS,      // Gathering / compiling per epoch stats
    /**
     * EpochStatsManager never sets this; it uses IDLE after a session finishes.
     */
    SESSION_ENDED               // Sessions is over, we need to client to start (or resume) sessions
}
