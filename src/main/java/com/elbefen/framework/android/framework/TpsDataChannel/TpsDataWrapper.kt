/*
 * Connects to a sensor over a streaming service, parses its byte stream with the TPS protocol
 * parser, and turns the per-channel samples into motion detection, skin-contact monitoring and
 * epoch statistics. connectAndStartRecording moves the state machine out of idle, which creates
 * the service and requests a connection. onConnectSuccess builds the parser. onData feeds bytes to
 * it, and the parser calls back onChannelData for each sample. onPacketCompleted starts the
 * session once the parser is in its normal state and synchronization is done. The
 * EpochStatsManager callbacks then drive the recording sub-state. Heart rate, battery and parser
 * callbacks must be registered before the parser is created or data arrives, because those paths
 * dereference them with !!.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

import android.content.Context
import android.os.SystemClock

import com.elbefen.framework.android.framework.AppDataStorage
import com.elbefen.framework.android.framework.Globals
import com.elbefen.framework.android.framework.SessionConfigurationParameters
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant.SessionRecordingState
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant.State
import com.elbefen.framework.android.framework.TpsDataChannel.callback.CtrlFrameCountCallback
import com.elbefen.framework.android.framework.TpsDataChannel.callback.CtrlHRVMetricsCallback
import com.elbefen.framework.android.framework.TpsDataChannel.callback.CtrlHeartRateCallback
import com.elbefen.framework.android.framework.TpsDataChannel.callback.CtrlMotionDetectCallback
import com.elbefen.framework.android.framework.TpsDataChannel.callback.CtrlTpsScPresenceMonitorCallback
import com.elbefen.framework.android.framework.datastream.BluetoothStreamingService
import com.elbefen.framework.android.framework.datastream.StreamingService
import com.elbefen.framework.android.framework.datastream.StreamingServiceCallbacks
import com.elbefen.framework.tps.SessionDescriptor
import com.elbefen.signalprocessing.algo.motionDetect.Algorithm
import com.elbefen.signalprocessing.algo.motionDetect.MotionDetectAlgorithm
import com.elbefen.signalprocessing.tools.epochStats.EpochStats
import com.elbefen.signalprocessing.tools.epochStats.EpochStats.TpsStatsIndex
import com.elbefen.signalprocessing.tools.epochStats.EpochStatsManager
import com.elbefen.signalprocessing.tools.epochStats.EpochStatsManagerCB
import com.elbefen.tpsjpl3.parser.ITpsFrameCount
import com.elbefen.tpsjpl3.parser.TpsDeviceInfo
import com.elbefen.tpsjpl3.parser.TpsParserState
import com.elbefen.tpsjpl3.parser.TpsProtocol
import com.elbefen.tpsjpl3.parser.TpsScTempCalc
import com.elbefen.tpsjpl3.parser.iBatteryLevelMonitorCallback
import com.elbefen.tpsjpl3.parser.iTpsParserCallbacks
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHeartRateCallback
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHrvMetricsCallback

import java.io.File
import java.io.FilenameFilter
import java.security.InvalidParameterException

/**
 * The TpsDataWrapper class implements an Application Controller for ElbeFen sensors, coupling a
 * streaming service with the TPS Parser module and the processing and analysis services of the TPS Algorithm
 * library:
 *
 *  * Heart Rate business logic (HR detection, EpochStats)
 *  * Motion Detection
 */
class TpsDataWrapper : StreamingServiceCallbacks, iTpsParserCallbacks, EpochStatsManagerCB {
    /**
     * Volatile because isConnected reads it without taking the lock. It is assigned in
     * createSessionService and set back to null by the idle entry action.
     */
    @Volatile
    private var mSessionService: StreamingService? = null
    // manage channel Descriptors. every channel descriptor contains the last sample of a specific channel index
    private var mDataChannelsDescriptors: TpsDataChannelDescriptorMap? = null
    // convert raw binary data into High Level Messages, using parsing routine
    private var mParser: TpsProtocol? = null
    // holds all the overall parser information that could be used for a specific application
    private var mDeviceInfo: TpsDeviceInfo? = null
    /**
     * Set by connectAndStartRecording and read with !! by createSessionService. It is cleared by
     * requestDeviceDisconnect and on idle.
     */
    private var mConnectionString: String? = null
    // keep track of the AppState (main application State )
    private var mState: State
    // manage the recording session State (sub states of mState, representing State that is only  relevant while recording)
    private var mRecordingState: SessionRecordingState
    /**
     * Folder handed to RawFileRecorder when a raw-recording session is created.
     */
    private var mAppTempFolder: File? = null
    /**
     * Stamped when the wait-for-device-info state is entered. onData measures elapsed time against
     * it for the info timeout. -1 until then.
     */
    private var mLastDataTimestamp: Long
    var lastLongitude: Float = 0f
        private set
    var lastLatitude: Float = 0f
        private set
    /**
     * Built anew on each parser creation and nulled on idle. Getters that use it with !! need a
     * connected parser.
     */
    private var mMotionDetect: MotionDetectAlgorithm? = null
    /**
     * Put back to START by the constructors and on every return to idle.
     */
    var mLastMotionDetectState: Algorithm.MOTIONSTATE
    // easily connect our AppController with parent class
    private var mTpsDataWrapperCB: TpsDataWrapperCallbacks? = null
    /**
     * Must be set before onConnectSuccess, because parser creation dereferences it with !!.
     */
    private var mBatteryLevelMonitorCB: iBatteryLevelMonitorCallback? = null
    /**
     * Set to 1 by both constructors. It multiplies every lastEpochMean value, not only the
     * heart-rate one.
     */
    private var mHrScaleFactor: Float
    // handle HR, and epoch-related processing
    var tpsEpochStatsMgr: EpochStatsManager? = null
        private set
    /**
     * Wrapper around the caller's listener. It is required (non-null) when the parser is created.
     */
    private var parserHeartRateCallBack: iHeartRateCallback? = null
    /**
     * Required (non-null) when a new session is created, where it is registered with the parser.
     */
    private var parserHRVMetricsCallBack: iHrvMetricsCallback? = null
    /**
     * Optional: the parser gets it only when it is non-null.
     */
    private var parserFrameCountCallback: ITpsFrameCount? = null
    /**
     * Receives forwarded samples, sync and packet events. Every forwarding site uses !!, so it
     * must be registered before data flows.
     */
    private var mTpsParserCallbacks: iTpsParserCallbacks? = null
    private var mParentContext: Context? = null
    private var mRawRecordSession: Boolean = false
    /**
     * Exists only between session creation with the raw flag set and the next return to idle.
     * Every onData buffer is written to it while it exists.
     */
    private var mRawFileRecorder: RawFileRecorder? = null
    /**
     * Long-lived configuration object. copySessionConfigParameters copies into it, and state entry
     * actions read from it.
     */
    private var mCurrentSessionConfiguration: SessionConfigurationParameters? = null
    /**
     * Filled with motion threshold and durations each time a parser is created.
     */
    private var mCurrentSessionDescriptor: SessionDescriptor? = null
    /**
     * Incremented once per onData call.
     */
    internal var bufferCount: Int = 0
    /**
     * Gates motion processing of accelerometer samples and artifactExist. Its value comes from
     * Globals via setupDeviceParams.
     */
    private var isAccelerometerEnabled = false
    /**
     * Parent receiving the epoch events that this class first handles itself.
     */
    private var mTpsEpochStatsMgrCB: EpochStatsManagerCB? = null
    /**
     * When null, registerTpsContactStatusCallback builds no presence monitor, and
     * isElectrodeConnected stays false.
     */
    private var parserTpsScPresenceMonitorCallback: TpsScPresenceMonitorCallbacks? = null
    /**
     * Fed converted skin-conductance samples from channel 4. processTpsChannelData uses it with
     * !!, so it must exist once channel 4 data passes synchronization.
     */
    private var mScPresenceMonitor: TpsScPresenceMonitor? = null

    /**
     * Read only when the parser is constructed. setIsRawBvpChannel also pushes it to a live
     * parser.
     */
    private var isRawBvpChannel: Boolean = false

    /**
     * Raw recording files (.raw) found in the session sub folders.
     */
    val binaryRecordedSessionList: List<File>
        get() {
            // Looks only one level down. Each direct subdirectory of the sessions folder is listed
            // with this suffix filter, so files lying directly in the sessions folder are not
            // returned.
            val filter = FilenameFilter { _, filename -> filename.endsWith(".raw") }
            val files = File(AppDataStorage.getAppSessionsFolder(mParentContext!!).absolutePath).listFiles()
            val list = ArrayList<File>()
            for (file in files!!) {
                if (file.isDirectory) {
                    for (sessionFile in file.listFiles(filter)!!) {
                        // The filter matches names only. This check drops subdirectories whose
                        // names happen to end in .raw.
                        if (sessionFile.isFile) {
                            list.add(sessionFile)
                        }
                    }
                }
            }
            return list
        }

    /**
     * Archived recordings (.zip) found in the session sub folders.
     */
    val archivedRecordedSessionList: List<File>
        get() {
            // Same one-level scan as binaryRecordedSessionList, with the .zip suffix.
            val filter = FilenameFilter { _, filename -> filename.endsWith(".zip") }
            val files = File(AppDataStorage.getAppSessionsFolder(mParentContext!!).absolutePath).listFiles()
            val list = ArrayList<File>()
            for (file in files!!) {
                if (file.isDirectory) {
                    for (sessionFile in file.listFiles(filter)!!) {
                        if (sessionFile.isFile) {
                            list.add(sessionFile)
                        }
                    }
                }
            }
            return list
        }

    /**
     * Current state of the AppController, can be used by an Activity to check the internal state
     * of the DataChannelProcessor. Setting it runs the transition logic of the new state.
     */
    var appState: State
        get() = synchronized(this) {
            mState
        }
        /**
         * Only a real change runs the entry action of the new state. Many entry actions set
         * appState again from inside the lock. Kotlin monitors are reentrant, so a chain such as
         * CREATING_PARSER then PARSER_WAITING_INFO completes within the one outer call.
         */
        private set(newState) {
            synchronized(this) {
                if (newState != mState) {
                    mState = newState

                    // Work on the desired new mState
                    when (mState) {
                        // Creates the service (or reuses an existing one), then moves to
                        // CONNECTING. Further progress waits for the service's connect callbacks.
                        State.APP_ST_INITIALIZING_DEVICE -> {
                            val reason = createSessionService()
                            if (TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.NONE != reason) {
                                mTpsDataWrapperCB!!.onSessionFileCreateFailure(reason)
                                appState = State.APP_ST_TERMINATING_SESSION
                                // By the time the nested assignment returns, the terminating chain
                                // has already reached idle, so returning here skips the move to
                                // CONNECTING.
                                return
                            }
                            appState = State.APP_ST_CONNECTING
                        }
                        State.APP_ST_CONNECTING -> mSessionService!!.requestConnect()
                        State.APP_ST_CREATING_PARSER -> {
                            /// Initialize resources for the new parser session
                            synchronized(mDataChannelsDescriptors!!) {
                                mDataChannelsDescriptors!!.reset()
                            }
                            mParser = TpsProtocol(this@TpsDataWrapper, isRawBvpChannel,
                                    mSessionService!!.tpsProtocolSettings)
                            // Heart rate and battery callbacks are mandatory here. Frame count is
                            // optional.
                            mParser!!.registerHR_Callback(parserHeartRateCallBack!!)
                            mParser!!.registerBatteryLevelMonitorCallback(mBatteryLevelMonitorCB!!)
                            if (parserFrameCountCallback != null) {
                                mParser!!.registerFrameCountCallback(parserFrameCountCallback!!)
                            }
                            mDeviceInfo = TpsDeviceInfo()
                            // Rebuilds the presence monitor for each new parser, so contact
                            // detection starts fresh for every connection.
                            registerTpsContactStatusCallback()
                            val callbacks = CtrlMotionDetectCallback(mTpsDataWrapperCB!!, this)
                            // The refractory period is scaled by 1000 and truncated to Int: a
                            // configured 2.5 becomes 2500.
                            mMotionDetect = MotionDetectAlgorithm(callbacks,
                                    128,
                                    mCurrentSessionConfiguration!!.getMotionDetectorAlpha(),
                                    mCurrentSessionConfiguration!!.getMotionDetectorSensitivity(),
                                    Globals.TPS_DEMO_NOMINAL_ACC_SAMPLE_RATE,
                                    false, true,
                                    (mCurrentSessionConfiguration!!.getMotionDetectorRefractoringPeriod() * 1000).toInt())
                            mCurrentSessionDescriptor!!.addMotionDetectThreshEvent(mCurrentSessionConfiguration!!.getMotionDetectorSensitivity())
                            mCurrentSessionDescriptor!!.baselineDuration = mCurrentSessionConfiguration!!.baselineDuration
                            mCurrentSessionDescriptor!!.epochDuration = mCurrentSessionConfiguration!!.epochDuration
                            mCurrentSessionDescriptor!!.sessionDuration = mCurrentSessionConfiguration!!.sessionDuration

                            appState = State.APP_ST_PARSER_WAITING_INFO
                        }
                        // The stamp is not refreshed per buffer. The timeout counts from entering
                        // this state, so a device streaming steadily but never completing its info
                        // still times out.
                        State.APP_ST_PARSER_WAITING_INFO -> mLastDataTimestamp = SystemClock.elapsedRealtime()
                        State.APP_ST_CREATING_NEW_SESSION -> {
                            // Storage is checked before anything is built, so a failed check
                            // leaves no stats manager or raw file for this session.
                            val creationReason = preSessionCreationConditionCheck()
                            if (TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.NONE != creationReason) {
                                mTpsDataWrapperCB!!.onSessionFileCreateFailure(creationReason)
                                appState = State.APP_ST_TERMINATING_SESSION
                                return
                            }
                            // Refreshes mDeviceInfo from the parser now that its info is complete.
                            mParser!!.getDeviceInfo(mDeviceInfo!!)

                            // The durations are taken from the configuration as it stands at this
                            // transition, so later copySessionConfigParameters calls do not reach
                            // this manager.
                            tpsEpochStatsMgr = EpochStatsManager(this@TpsDataWrapper, TpsStatsIndex.TPS_EPOCH_STATS_COUNT, deviceFrequency,
                                    mCurrentSessionConfiguration!!.sessionDuration,
                                    mCurrentSessionConfiguration!!.baselineDuration,
                                    mCurrentSessionConfiguration!!.epochDuration)
                            mParser!!.registerHRV_MetricsCallback(parserHRVMetricsCallBack!!)
                            // The raw file is opened only now, so bytes received while waiting for
                            // device info are not recorded.
                            if (mRawRecordSession) {
                                mRawFileRecorder = RawFileRecorder(mAppTempFolder!!)
                            }
                            appState = State.APP_ST_RECORDING_SESSION
                        }
                        // After startSession, the recording sub-state is driven by the manager's
                        // epoch callbacks.
                        State.APP_ST_RECORDING_SESSION -> {
                            mTpsDataWrapperCB!!.onSessionFileCreateSuccess()
                            tpsEpochStatsMgr!!.startSession()
                        }
                        // The parent hears of the timeout before the disconnect and cleanup run.
                        State.APP_ST_DEVICE_WAIT_INFO_TIMEOUT -> {
                            mTpsDataWrapperCB!!.onDeviceWaitInfoTimeout()
                            appState = State.APP_ST_TERMINATING_SESSION
                        }
                        State.APP_ST_TERMINATING_SESSION -> {
                            // Asks the service to stop but does not wait for onDisconnectSuccess.
                            // The move to idle happens right away, and the later callback sets
                            // idle again, which does nothing.
                            requestDeviceDisconnect()
                            appState = State.APP_ST_IDLE_NOT_CONNECTED
                        }
                        // This also runs from both constructors, so creating a wrapper deletes the
                        // app temp folder. tpsEpochStatsMgr and the recording state are left as
                        // they are, so isBaselineInProgress and sessionTime keep reporting the
                        // last session after disconnect. The raw file is closed, so a later session
                        // records to a file of its own, or to none.
                        State.APP_ST_IDLE_NOT_CONNECTED -> {
                            cleanupFiles()
                            mRawFileRecorder?.close()
                            mRawFileRecorder = null
                            mLastMotionDetectState = Algorithm.MOTIONSTATE.START
                            mConnectionString = null
                            mParser = null
                            mDeviceInfo = null
                            mMotionDetect = null
                            mSessionService = null
                        }
                        else -> {
                        }
                    }
                }
            }
        }

    /**
     * Recording state of the AppController, can be used by an Activity to check the internal
     * recording state of the DataChannelProcessor.
     */
    var recordingState: SessionRecordingState
        get() = synchronized(this) {
            mRecordingState
        }
        set(newState) {
            synchronized(this) {
                if (newState != recordingState) {
                    mRecordingState = newState
                    when (newState) {
                        SessionRecordingState.APP_REC_ST_BASELINE -> {
                            if (isBaselineInProgress) {
                            }
                        }
                        SessionRecordingState.APP_REC_ST_SESSION_IN_PROGRESS -> {
                            if (isBaselineInProgress) {
                            }
                        }
                        // Losing electrode contact during baseline restarts the baseline and the
                        // motion count, then tells the parent.
                        SessionRecordingState.APP_REC_ST_BASELINE_ELECTRODES_NOT_CONNECTED -> {
                            if (isBaselineInProgress) {
                                tpsEpochStatsMgr!!.resetBaseline()
                                resetMotionEventCounter()
                                mTpsDataWrapperCB!!.onSessionBaselineReset()
                            }
                        }
                        // Transient state: it records the trigger, restarts the baseline,
                        // notifies, then returns to BASELINE. This happens only while the baseline
                        // is running; otherwise the state stays here.
                        SessionRecordingState.APP_REC_ST_BASELINE_MOTION_DETECT_EVENT -> {
                            if (isBaselineInProgress) {
                                tpsEpochStatsMgr!!.motionDetectTrigger()
                                tpsEpochStatsMgr!!.resetBaseline()
                                resetMotionEventCounter()
                                mTpsDataWrapperCB!!.onSessionBaselineReset()
                                recordingState = SessionRecordingState.APP_REC_ST_BASELINE
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }

    /**
     * Reads the live configuration, which may differ from the durations the running manager was
     * built with.
     */
    val epochDuration: Double
        get() = mCurrentSessionConfiguration!!.epochDuration

    val isConnected: Boolean
        get() = if (mSessionService == null) {
            false
        } else mSessionService!!.isConnected

    val isInitialSynchronizationDone: Boolean
        get() {
            // Locks the descriptor map, the same monitor that guards sample storage.
            synchronized(mDataChannelsDescriptors!!) {
                return mDataChannelsDescriptors!!.isInitialSynchronizationCompleted
            }
        }

    val isElectrodeConnected: Boolean
        get() {
            if (mScPresenceMonitor == null) {
                return false
            }
            return mScPresenceMonitor!!.isConnected
        }

    val isBaselineInProgress: Boolean
        get() = if (tpsEpochStatsMgr == null) {
            false
        } else tpsEpochStatsMgr!!.isBaselineInProgress

    /**
     * Exposes the motion state as its enum ordinal. Needs a parser-created detector.
     */
    val motionDetectState: Short
        get() = mMotionDetect!!.state.ordinal.toShort()

    val motionDetectValue: Double
        get() = mMotionDetect!!.lastMotionValue

    /**
     * Each call refreshes mDeviceInfo from the parser. Returns 0 when no parser exists.
     */
    val batteryLevel: Short
        get() {
            if (mParser != null) {
                mParser!!.getDeviceInfo(mDeviceInfo!!)
                return mDeviceInfo!!.getBatteryLevel()
            }
            return 0
        }

    /**
     * Returns 0 as its initial value and -1 when the manager rejects the query. Throws if no
     * session manager was ever created.
     */
    val epochId: Short
        get() {
            var lastCompletedEpochId: Short = 0
            try {
                lastCompletedEpochId = tpsEpochStatsMgr!!.lastCompletedEpochIndex.toShort()
            } catch (e: InvalidParameterException) {
                e.printStackTrace()
                lastCompletedEpochId = -1
            }

            return lastCompletedEpochId
        }

    /**
     * Channel 7 is the HR descriptor. The value is truncated toward zero, so 72.9 gives 72.
     */
    val currentHR: Short
        get() = mDataChannelsDescriptors!!.getLastSampleValue(7).toInt().toShort()

    /**
     * Long to Short keeps the low 16 bits, so a count of 70000 reads as 4464. tickCount gives the
     * full value.
     */
    val frameCount: Short
        get() = mParser!!.localFrameCount.toShort()

    /**
     * Uses the epoch before the last one, scales it by mHrScaleFactor and truncates it. 12.7 gives
     * 12, and anything above 32767 wraps (40000 becomes -25536). If the manager rejects the query,
     * the result is 0.
     */
    val lastEpochMeanSc: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_SC).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Same scheme as lastEpochMeanSc, with the temperature index.
     */
    val lastEpochMeanTemp: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_TEMP).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Same scheme, with the heart-rate index.
     */
    val lastEpochMeanHr: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_HR).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Same scheme, with the VLF index.
     */
    val lastEpochMeanVlf: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_VLF).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Same scheme, with the LF index.
     */
    val lastEpochMeanLf: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_LF).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Same scheme, with the HF index.
     */
    val lastEpochMeanHf: Short
        get() {
            var v = 0.0
            try {
                v = tpsEpochStatsMgr!!.previousToLastEpochStats!!.getStats(TpsStatsIndex.TPS_EPOCH_STATS_HF).mean * mHrScaleFactor
            } catch (e: InvalidParameterException) {
            }

            return v.toInt().toShort()
        }

    /**
     * Full-width frame count from the parser, or 0 without one.
     */
    val tickCount: Long
        get() = if (mParser != null) {
            mParser!!.localFrameCount
        } else 0

    val motionEventCounter: Int
        get() = if (mMotionDetect == null) {
            0
        } else mMotionDetect!!.motionEventCounter

    /**
     * Keeps reporting the last session after disconnect, because the manager is not cleared.
     */
    val sessionTime: Long
        get() = if (tpsEpochStatsMgr == null) {
            0
        } else tpsEpochStatsMgr!!.sessionTime

    /**
     * This is null unless raw recording was requested and the link is up, and until the session
     * (and its file) is created once the device info is complete.
     */
    val rawFilename: String?
        get() = if (mRawRecordSession && isConnected) {
            mRawFileRecorder?.rawFilename
        } else null

    /**
     * Throws if no session was ever created. The manager can also raise the declared exception.
     */
    val baselineEpochStats: EpochStats?
        @Throws(InvalidParameterException::class)
        get() = tpsEpochStatsMgr!!.baselineStats

    val lastEpochStats: EpochStats?
        @Throws(InvalidParameterException::class)
        get() = tpsEpochStatsMgr!!.lastEpochStats

    val previousToLastEpochStats: EpochStats?
        @Throws(InvalidParameterException::class)
        get() = tpsEpochStatsMgr!!.previousToLastEpochStats

    /**
     * Fixed nominal rate. It sizes the epoch manager and is pushed to it again on device
     * detection.
     */
    val deviceFrequency: Float
        get() = Globals.TPS_DEMO_BVP_RAW_SAMPLE_RATE

    /**
     * the context must implement the {@link TpsDataWrapperCallbacks} and {@link EpochStatsManagerCB} interfaces.
     *
     * @param context
     */
    constructor(context: Context) {
        // Starting from UNINITIALIZED makes the idle assignment below a real change, so the idle
        // entry actions run.
        mState = State.APP_ST_UNINITIALIZED
        mRecordingState = SessionRecordingState.APP_REC_ST_UNINITIALIZED

        mLastMotionDetectState = Algorithm.MOTIONSTATE.START
        mLastDataTimestamp = -1

        // Builds the default channel map and accelerometer flag before any callback can touch
        // them.
        setParserDeviceDetectionMode()

        mHrScaleFactor = 1f
        mParentContext = context

        // check if the context implements the parent callbacks
        if (context is TpsDataWrapperCallbacks)
            mTpsDataWrapperCB = context
        else
            throw IllegalArgumentException("context does not implement TpsDataWrapperCallbacks, use a another constructor method to set up diffrent callback from the context")
        if (context is EpochStatsManagerCB)
            mTpsEpochStatsMgrCB = context
        else
            throw IllegalArgumentException("context does not implement EpochStatsManagerCB, use a another constructor method to set up diffrent callback from the context")
        // Optional: a context that also monitors contact gets a presence monitor right away.
        if (context is TpsScPresenceMonitorCallbacks) {
            registerTpsScPresenceMonitorCallbacks(context)
        }

        mCurrentSessionConfiguration = SessionConfigurationParameters()

        // The idle entry action needs mParentContext, which is assigned above.
        appState = State.APP_ST_IDLE_NOT_CONNECTED

        mCurrentSessionDescriptor = SessionDescriptor()
    }

    // constructor taking the callbacks explicitly instead of from the context
    constructor(context: Context, dataWrapperCallback: TpsDataWrapperCallbacks, epochStatsManagerCB: EpochStatsManagerCB,
                isRawBvpChannel: Boolean = false) {
        // Unlike the context constructor, contact monitoring is not picked up here. It must be
        // added with registerTpsScPresenceMonitorCallbacks.
        mState = State.APP_ST_UNINITIALIZED
        mRecordingState = SessionRecordingState.APP_REC_ST_UNINITIALIZED

        mLastMotionDetectState = Algorithm.MOTIONSTATE.START
        mLastDataTimestamp = -1
        mParentContext = context
        setParserDeviceDetectionMode()

        mHrScaleFactor = 1f

        mTpsDataWrapperCB = dataWrapperCallback
        mTpsEpochStatsMgrCB = epochStatsManagerCB

        mCurrentSessionConfiguration = SessionConfigurationParameters()

        appState = State.APP_ST_IDLE_NOT_CONNECTED

        mCurrentSessionDescriptor = SessionDescriptor()
        // Stored after construction only matters because the parser reads it later, when it is
        // created on connect.
        this.isRawBvpChannel = isRawBvpChannel

    }

    /**
     * Replaces any map given to setChannelSet. It runs from the constructors and from
     * onDeviceDetected. Channel 7 (HR) is listed before channel 6, and only these two get the
     * extra arguments.
     */
    protected fun setupChannelDescriptor() {
        mDataChannelsDescriptors = TpsDataChannelDescriptorMap()

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(0, "RAW BVP"))

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(1, "Acc.X"))
        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(2, "Acc.Y"))
        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(3, "Acc.Z"))

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(4, "SC"))

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(5, "TEMP"))

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(7, "HR", false, 1))

        mDataChannelsDescriptors!!.addDescriptor(TpsDataChannelDescriptor(6, "BVP BIAS", false, 1))

    }

    /**
     * Every call, including the one from onDeviceDetected, resets the flag to the global default.
     * This overrides an earlier setAccelerometerEnabled.
     */
    private fun setupDeviceParams() {
        isAccelerometerEnabled = Globals.DEFAULT_TPS_ACCELEROMETER
    }

    /**
     * Checks run in order: mounted, writable, external space, temp space. The first failure is
     * returned, and both space checks use the same minMediaFreeSpace threshold.
     */
    protected fun preSessionCreationConditionCheck(): TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON {
        val parentContext = mParentContext
        val reason = TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.NONE
        // check media is mounted before creating an external file
        if (!AppDataStorage.isMediaMounted())
            return TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.ERR_EXTERNAL_MEDIA_NOT_AVAILABLE
        if (!AppDataStorage.isMediaWritable())
            return TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.ERR_NO_WRITE_ACCESS_TO_EXTERNAL_MEDIA

        // check if there is enough space on external media
        if (AppDataStorage.freeSpaceOnExtMedia() < mCurrentSessionConfiguration!!.minMediaFreeSpace)
            return TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.ERR_NOT_ENOUGH_SPACE_ON_EXTERNAL_MEDIA
        if (AppDataStorage.freeSpaceInTemp(parentContext!!) < mCurrentSessionConfiguration!!.minMediaFreeSpace)
            return TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.ERR_NOT_ENOUGH_SPACE_IN_TEMP
        return reason
    }

    fun registerParserCallback(newCB: iTpsParserCallbacks) {
        mTpsParserCallbacks = newCB
    }

    /**
     * A null listener keeps any earlier wrapper, yet the presence monitor is still rebuilt from
     * it.
     */
    fun registerTpsScPresenceMonitorCallbacks(listener: TpsScPresenceMonitorCallbacks?) {
        if (listener != null)
            parserTpsScPresenceMonitorCallback = CtrlTpsScPresenceMonitorCallback(listener)

        registerTpsContactStatusCallback()
    }

    /**
     * Holds only until the next setupChannelDescriptor call rebuilds the default map.
     */
    fun setChannelSet(newValue: TpsDataChannelDescriptorMap) {
        synchronized(this) {
            mDataChannelsDescriptors = newValue
        }

    }

    /**
     * Wraps the listener and registers it with the parser for the HR computation.
     *
     * @param listener
     */
    fun registerHeartRateCallback(listener: iHeartRateCallback?) {
        if (listener != null)
            parserHeartRateCallBack = CtrlHeartRateCallback({ mDataChannelsDescriptors!! }, listener)
        if (mParser != null)
            mParser!!.registerHR_Callback(parserHeartRateCallBack!!)
    }

    /**
     * Binds the parser raw HRV Metrics callback to the inner implementation.
     *
     * @param listener
     */
    fun registerHRVMetricsCallback(listener: iHrvMetricsCallback?) {
        // Same pattern as registerHeartRateCallback. A wrapper must exist when a parser is live.
        if (listener != null)
            parserHRVMetricsCallBack = CtrlHRVMetricsCallback(listener, this)
        if (mParser != null)
            mParser!!.registerHRV_MetricsCallback(parserHRVMetricsCallBack!!)
    }

    /**
     * Binds the parser FrameCount callback to the Inner Controller methods.
     *
     * @param listener
     */
    fun registerFrameCountCallback(listener: ITpsFrameCount?) {
        // Same pattern. A wrapper must exist when a parser is live.
        if (listener != null)
            parserFrameCountCallback = CtrlFrameCountCallback(listener)
        if (mParser != null)
            mParser!!.registerFrameCountCallback(parserFrameCountCallback!!)
    }

    /**
     * Sets the battery level monitor callback handed to the parser when it is created.
     *
     * @param parent
     */
    fun registerBatteryLevelMonitorCallback(parent: iBatteryLevelMonitorCallback) {
        mBatteryLevelMonitorCB = parent
    }

    /**
     * The arguments are stored whatever the state, but the connection starts only from idle. A
     * call made while connected overwrites the stored connection string and temp folder without
     * reconnecting.
     */
    fun connectAndStartRecording(
         connectionString: String,
        appTempFolder: File,
        binaryRecordSession: Boolean,
    ) {
        mRawRecordSession = binaryRecordSession
        mAppTempFolder = appTempFolder
        mConnectionString = connectionString
        if (appState.ordinal == State.APP_ST_IDLE_NOT_CONNECTED.ordinal) {
            appState = State.APP_ST_INITIALIZING_DEVICE
        }
    }

    /**
     * Only the connection string, temp folder and raw flag are used. The other parameters are
     * ignored.
     */
    @Deprecated("")
    fun connectAndStartRecording(
            connectionString: String, userIdentifierString: String, motionDetectorSensitivity: Float,
            sessionsFolder: File, currentSessionFolder: File, appTempFolder: File, binaryRecordSession: Boolean) {

        mRawRecordSession = binaryRecordSession
        mAppTempFolder = appTempFolder
        mConnectionString = connectionString
        if (appState.ordinal == State.APP_ST_IDLE_NOT_CONNECTED.ordinal) {
            appState = State.APP_ST_INITIALIZING_DEVICE
        }
    }

    /**
     * Replaces any earlier monitor, discarding its accumulated contact state. Rate and thresholds
     * come from Globals.
     */
    private fun registerTpsContactStatusCallback() {
        if (parserTpsScPresenceMonitorCallback == null)
            return
        mScPresenceMonitor = TpsScPresenceMonitor(parserTpsScPresenceMonitorCallback!!, Globals.SC_TEMP_NOMINAL_SAMPLE_RATE.toFloat(),
                Globals.PATIENT_CONNECTED_THRESHOLD_VALUE, Globals.PATIENT_CONNECTED_THRESHOLD_PERIOD)
    }

    /**
     * Values are read at parser creation and at session creation, so a copy takes effect from the
     * next connection or session.
     */
    fun copySessionConfigParameters(sourceObject: SessionConfigurationParameters) {
        mCurrentSessionConfiguration!!.copyFrom(sourceObject)
    }

    /**
     * Any motion state other than QUIET counts as an artifact. When the accelerometer is enabled,
     * a motion detector must exist.
     */
    fun artifactExist(): Boolean {
        if (isAccelerometerEnabled)
            return if (mMotionDetect!!.state == Algorithm.MOTIONSTATE.QUIET) {
                false
            } else true
        return false

    }

    /**
     * @return the isAccelerometerEnabled
     */
    fun isAccelerometerEnabled(): Boolean {
        return isAccelerometerEnabled
    }

    /**
     * @param enable the isAccelerometerEnabled to set
     */
    fun setAccelerometerEnabled(enable: Boolean) {
        if (mMotionDetect != null) {
            if (!isAccelerometerEnabled && enable) {
                mMotionDetect!!.resetMotionEventCounter()
            }
        }
        isAccelerometerEnabled = enable

    }

    /**
     * Failures are printed and swallowed, so the idle entry action carries on with its other
     * resets.
     */
    protected fun cleanupFiles() {
        try {
            val file = AppDataStorage.getAppTempFolder(mParentContext!!)
            AppDataStorage.DeleteRecursive(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing without a service. The service is only nulled later, by the idle entry action.
     */
    fun requestDeviceDisconnect() {
        if (mSessionService != null) {
            mSessionService!!.requestStop()
            mConnectionString = null
        }
    }

    /**
     * Drives the recording state on every sample of channel 0.
     */
    private fun processApplicationTimer() {
        val connected = isElectrodeConnected
        // Read once so that a transition made inside a branch does not change which branch runs.
        val stateCopy = recordingState
        when (stateCopy) {
            SessionRecordingState.APP_REC_ST_BASELINE -> if (connected) {
                tpsEpochStatsMgr!!.hit()
            } else
                recordingState = SessionRecordingState.APP_REC_ST_BASELINE_ELECTRODES_NOT_CONNECTED
            SessionRecordingState.APP_REC_ST_SESSION_IN_PROGRESS -> tpsEpochStatsMgr!!.hit()
            SessionRecordingState.APP_REC_ST_BASELINE_ELECTRODES_NOT_CONNECTED -> if (connected)
                recordingState = SessionRecordingState.APP_REC_ST_BASELINE
            else -> {
            }
        }
    }

    /**
     * Called internally to handle data delivered on a sample-by-sample basis.
     * Invoked by onChannelData.
     *
     * @param parserChannelIndex
     * @param parserChannelData
     */
    private fun processChannelData(parserChannelIndex: Int, parserChannelData: Double) {

        // Every sample is stored, even before synchronization, so the latest value per channel and
        // the sync status stay current.
        synchronized(mDataChannelsDescriptors!!) {
            // add last sample to the descriptor object
            mDataChannelsDescriptors!!.addSample(parserChannelIndex, parserChannelData)
        }
        if (!isInitialSynchronizationDone) {
            return  //     don't do any further processing if Initial Synchronization is not done
        }
        // pass acceleration data to the the motion detector
        if (parserChannelIndex == 0) {
            // Channel 0 paces the application timer. Channel 3 completes an X/Y/Z triple, so the
            // motion detector sees one reading per triple.
            processApplicationTimer()
        } else if (parserChannelIndex == 3) {
            // the Z sample is the last of the three acceleration channels
            if (isAccelerometerEnabled) {

                // Values pass through Short, so readings outside the 16-bit range wrap before
                // reaching the detector.
                val accX = mDataChannelsDescriptors!!.getLastSampleValue(1).toInt().toShort()
                val accY = mDataChannelsDescriptors!!.getLastSampleValue(2).toInt().toShort()
                val accZ = mDataChannelsDescriptors!!.getLastSampleValue(3).toInt().toShort()
                mMotionDetect!!.processXYZ(accX.toInt(), accY.toInt(), accZ.toInt())

            }
        }

        // Only channel 4 has a side effect here. The value forwarded is always the unchanged
        // parser value.
        val channelData = processTpsChannelData(parserChannelIndex, parserChannelData)
        // forward the channel data to the registered parser callback
        if (isInitialSynchronizationDone) {
            mTpsParserCallbacks!!.onChannelData(parserChannelIndex.toShort(), channelData)
        }

    }

    /**
     * The parser value is truncated to Short, converted by calc_sc and scaled by 1000000 for the
     * presence monitor. The return value is the raw input, not the converted one.
     */
    private fun processTpsChannelData(parserChannelIndex: Int, parserChannelData: Double): Double {
        if (parserChannelIndex == 4) {
            val skinConductance = 1000000 * TpsScTempCalc.calc_sc(parserChannelData.toInt().toShort())
            mScPresenceMonitor!!.processSample(skinConductance.toFloat())
        }
        return parserChannelData
    }

    /**
     * Records the raw bytes if requested and feeds them to the parser.
     *
     * @param buffer
     * @param byteCount
     */
    override fun onData(buffer: ByteArray, byteCount: Int) {
        // Elapsed time is computed before the state is read. It matters only while waiting for
        // device info.
        val ms = SystemClock.elapsedRealtime() - mLastDataTimestamp
        bufferCount++
        mRawFileRecorder?.write(buffer, byteCount)

        when (appState) {
            State.APP_ST_PARSER_WAITING_INFO -> {
                // The timeout is checked after parsing this buffer.
                mParser!!.parseBytes(buffer, byteCount)
                if (ms >= TpsDataWrapperConstant.NOMINAL_STREAM_TIMEOUT_MS)
                    appState = State.APP_ST_DEVICE_WAIT_INFO_TIMEOUT
            }

            State.APP_ST_CREATING_NEW_SESSION, State.APP_ST_RECORDING_SESSION ->
                mParser!!.parseBytes(buffer, byteCount)

            else -> {
            }
        }
    }

    override fun onDataGap(estimatedFrameCount: Long, estimatedTime: Long) { // Note: We do not do anything here
    }

    /**
     * Rebuilds the channel map and resets the accelerometer flag. It updates the manager's tick
     * rate only if a session exists, then forwards the event.
     */
    override fun onDeviceDetected() {
        setParserDeviceDetectionMode()
        tpsEpochStatsMgr?.setTickRate(deviceFrequency)
        mTpsParserCallbacks!!.onDeviceDetected()

    }

    /**
     * Handles data delivered on a sample-by-sample basis.
     *
     * @param channelIndex
     * @param channelData
     */
    override fun onChannelData(channelIndex: Short, channelData: Double) {
        // Samples outside the three parsing states are dropped without being stored.
        when (appState) {
            State.APP_ST_PARSER_WAITING_INFO, State.APP_ST_CREATING_NEW_SESSION, State.APP_ST_RECORDING_SESSION -> processChannelData(channelIndex.toInt(), channelData)
            else -> {
            }
        }
    }

    override fun onUnitLockedDown() {

    }

    /**
     * Forwards the event without changing state.
     */
    override fun onSyncLost() {
        mTpsParserCallbacks!!.onSyncLost()

    }

    /**
     * Forwards the event without changing state.
     */
    override fun onSyncFound() {
        mTpsParserCallbacks!!.onSyncFound()
    }

    /**
     * Checked after every packet, so the session starts on the first packet that finds both
     * conditions true. The packet is forwarded in every state.
     */
    override fun onPacketCompleted() {
        // while waiting for device info, start a new session once the parser reached state 3
        // and the initial synchronization is completed
        if (appState == State.APP_ST_PARSER_WAITING_INFO && TpsParserState.TPS_PST_NORMAL == mParser!!.parserState) {
            if (mDataChannelsDescriptors!!.isInitialSynchronizationCompleted)
                appState = State.APP_ST_CREATING_NEW_SESSION
        }

        mTpsParserCallbacks!!.onPacketCompleted()
    }

    /**
     * Same as resetMotionEventCounter, but without its null check.
     */
    fun resetMotionDetectState() {
        mMotionDetect!!.resetMotionEventCounter()
    }

    fun resetMotionEventCounter() {
        if (mMotionDetect != null)
            mMotionDetect!!.resetMotionEventCounter()
    }

    /**
     * Handles events triggered during the initial connection process,
     * indicating successful completion.
     */
    override fun onConnectSuccess() {
        // The state is set first, so by the time the parent is notified the parser exists and the
        // wait for device info has begun.
        appState = State.APP_ST_CREATING_PARSER
        setAccelerometerEnabled(isAccelerometerEnabled())

        mTpsDataWrapperCB!!.onConnectSuccess()
    }

    /**
     * Called when the connection is cancelled.
     */
    override fun onConnectCanceled() {
        // The idle entry cleanup runs before the parent is told.
        appState = State.APP_ST_IDLE_NOT_CONNECTED
        if (mTpsDataWrapperCB != null) {
            mTpsDataWrapperCB!!.onConnectCanceled()
        }
    }

    /**
     * Handles events triggered during the initial connection process,
     * indicating failure.
     */
    override fun onConnectFailure() {
        appState = State.APP_ST_IDLE_NOT_CONNECTED
        if (mTpsDataWrapperCB != null) {
            // This same reason is reported for every connect failure.
            val reason = TpsDataWrapperCallbacks.SESSION_CONNECTION_FAILURE_REASON.BLUETOOTH_REMOTE_DEVICE_NOT_ANSWERING
            if (mTpsDataWrapperCB != null) {
                mTpsDataWrapperCB!!.onConnectFailure(reason)
            }
        }
    }

    /**
     * Handles events triggered when an established connection is lost unexpectedly.
     */
    override fun onConnectionLost() {
        appState = State.APP_ST_IDLE_NOT_CONNECTED
        if (mTpsDataWrapperCB != null) {
            mTpsDataWrapperCB!!.onConnectionLost()
        }
    }

    /**
     * Called when the disconnection is confirmed.
     */
    override fun onDisconnectSuccess() {
        // Reads mState directly. From recording, it goes through TERMINATING, which asks the
        // service to stop again; both paths end in idle.
        if (mState == State.APP_ST_RECORDING_SESSION) {
            appState = State.APP_ST_TERMINATING_SESSION
        } else {
            appState = State.APP_ST_IDLE_NOT_CONNECTED
        }
        if (mTpsDataWrapperCB != null) {
            mTpsDataWrapperCB!!.onDisconnectSuccess()
        }
    }

    override fun onDisconnectFailure() {
        appState = State.APP_ST_IDLE_NOT_CONNECTED
        if (mTpsDataWrapperCB != null) {
            mTpsDataWrapperCB!!.onDisconnectFailure()
        }
    }

    override fun onIoFailure() {
        // Unlike the other failure callbacks, the parent is notified before the state changes, so
        // it still sees the pre-failure state.
        if (mTpsDataWrapperCB != null) {
            mTpsDataWrapperCB!!.onIoFailure()
        }
        if (mState == State.APP_ST_RECORDING_SESSION) {
            appState = State.APP_ST_TERMINATING_SESSION
        } else {
            appState = State.APP_ST_IDLE_NOT_CONNECTED
        }
    }

    override fun onSessionStarted() {
        // Motion counts start from zero for each session.
        resetMotionEventCounter()

        // forward to parent
        if (mTpsEpochStatsMgrCB != null) {
            mTpsEpochStatsMgrCB!!.onSessionStarted()
        }
    }

    override fun onSessionEpochStarted(epochId: Int) {
        // Ignored until a session manager exists. Otherwise the sub-state is set from baseline
        // progress and electrode contact before the parent is told.
        val stats = this.tpsEpochStatsMgr ?: return
        if (stats.isBaselineInProgress) {
            if (isElectrodeConnected)
                recordingState = SessionRecordingState.APP_REC_ST_BASELINE
            else
                recordingState = SessionRecordingState.APP_REC_ST_BASELINE_ELECTRODES_NOT_CONNECTED
        } else {
            recordingState = SessionRecordingState.APP_REC_ST_SESSION_IN_PROGRESS
        }

        // forward to parent
        if (mTpsEpochStatsMgrCB != null) {
            mTpsEpochStatsMgrCB!!.onSessionEpochStarted(epochId)
        }
    }

    override fun onSessionEpochFinished(epochId: Int) {
        // forward to parent
        if (mTpsEpochStatsMgrCB != null) {
            mTpsEpochStatsMgrCB!!.onSessionEpochFinished(epochId)
        }
    }

    /**
     * marks the session as ended, then forwards the event to the parent
     */
    override fun onSessionFinished() {
        // ENDED gives no timer hits, so the manager receives no more ticks from
        // processApplicationTimer.
        recordingState = SessionRecordingState.APP_REC_ST_SESSION_ENDED

        // forward to parent
        if (mTpsEpochStatsMgrCB != null) {
            mTpsEpochStatsMgrCB!!.onSessionFinished()
        }
    }

    /**
     * Rebuilds the default channel map, then resets the accelerometer flag.
     */
    fun setParserDeviceDetectionMode() {
        setupChannelDescriptor()
        setupDeviceParams()
    }


    /**
     * Internal method to create the streaming service if it does not exist yet
     *
     * @return
     */
    protected fun createSessionService(): TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON {
        val reason = TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON.NONE
        synchronized(this) {
            // create the stream reader
            if (mSessionService == null) {
                mSessionService = StreamingService(this, mConnectionString!!, mParentContext)
            }
        }
        return reason
    }

    /**
     * Also updates a live parser, so the change applies without reconnecting.
     */
    fun setIsRawBvpChannel(isRawBvpChannel: Boolean) {
        this.isRawBvpChannel = isRawBvpChannel
        // if parser has already been initialized, set it here:
        mParser?.isRawBvpChannelData = isRawBvpChannel

    }

    fun getPhysicalChannelData(channelIndex: Int): Short {
        return 0
    }

    /**
     * Bluetooth checks that need no instance; they delegate to BluetoothStreamingService.
     */
    companion object {

        val isBluetoothAvailable: Boolean
            get() = BluetoothStreamingService.isBluetoothAvailable

        val isBluetoothEnabled: Boolean
            get() = BluetoothStreamingService.isBluetoothEnabled
    }


}
