package com.elbefen.framework.api.service

import android.content.Context

import com.elbefen.framework.api.listener.DataListener
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.listener.TpsDataListener
import com.elbefen.framework.api.utils.Constants
import com.elbefen.framework.api.utils.DataFileManager

/**
 * API base-service class is responsible for:
 *
 * 1) registering DeviceStateChangeListener events on it's instantiating activity to permit application response.
 * 2) Allows application to register one or more Listener objects it supports\wishes to service
 * as stream data packets are received by the application from the device.
 *
 * @param context Common Android Application Context
 */
open class BaseService(context: Context) : DeviceManager(context) {

    init {
        // Every new service instance passes its context to DataFileManager during construction.
        DataFileManager.setContext(context)
    }

    fun registerListener(listener: DeviceStateChangeListener) {
        listenerManager.registerListener(listener)
    }

    fun unregisterListener(listener: DeviceStateChangeListener) {
        listenerManager.unregisterListener(listener)
    }

    /**
     * Activity onDestroy calls this method to ensure our broadcast receivers are unregistered
     * and allows derived classes to perform cleanup of there own.
     */
    public override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Finalized is called prior to destruction of this object, in the case the Application
     * forgets to call onDestroy. This ensures our broadcast receivers are unregistered on
     * object closure and allows derived classes to perform cleanup of there own.
     */
    @Throws(Throwable::class)
    protected fun finalize() {
        // This can run after an explicit onDestroy, so cleanup in overrides must tolerate being
        // called twice.
        onDestroy()
    }

    /**
     * The vararg form registers several data listeners in one call.
     */
    fun addListener(vararg listener: TpsDataListener) {
        listenerManager.registerListener(*listener)
    }

    fun removeListener(vararg listener: TpsDataListener) {
        listenerManager.unregisterListener(*listener)
    }

    /**
     * Returns the listeners registered for a single data type.
     */
    fun getDataListeners(type: Constants.DataType): Set<DataListener>? {
        return listenerManager.getDataListeners(type)
    }
}
