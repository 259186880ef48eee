package com.elbefen.tpsjpl3.parser

object BaseChannels {
    /** Fast sampling data channel. */
    const val FAST_CHANNEL       : Short =  0

    /** Accelerometers X-axis. */
    const val ACC_X_AXIS_CHANNEL : Short =  1

    /** Accelerometers Y-axis. */
    const val ACC_Y_AXIS_CHANNEL : Short =  2

    /** Accelerometers Z-axis. */
    const val ACC_Z_AXIS_CHANNEL : Short =  3

    /**
     * First channel number left free after the base channels above.
     */
    const val NEXT_AVAILABLE_CHANNEL : Short = 4
}
