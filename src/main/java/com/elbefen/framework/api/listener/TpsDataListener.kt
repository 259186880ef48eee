package com.elbefen.framework.api.listener

/**
 * Interface Marker used to indicate registered listeners should be notified when new device data
 * is available.
 */
interface TpsDataListener : DataListener
