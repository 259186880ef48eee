/*
 * Callback receiving each new device status plus an optional Bundle of extras.
 */
package com.elbefen.framework.api.listener

import android.os.Bundle

import com.elbefen.framework.api.utils.Constants

interface DeviceStateChangeListener {
    fun onDeviceStateChange(newState: Constants.DeviceStatus, bundle: Bundle?)
}
