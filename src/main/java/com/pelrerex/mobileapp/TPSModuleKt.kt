/*
 * Shared helpers for TPSModule: they copy Kotlin lists into React Native arrays, emit named events
 * to JavaScript, and keep the listener count that addListener and removeListeners adjust.
 */
@file:JvmName("TPSModuleKt")

package com.pelrerex.mobileapp

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * File-level, so every module instance shares one count; nothing here reads it.
 */
private var listenerCount = 0

fun convertListToWritableArray(list: List<String>): WritableArray {
    val array = Arguments.createArray()
    for (item in list) {
        // Skips nulls a Java caller may pass in the list.
        if (item != null) {
            array.pushString(item)
        }
    }
    return array
}

internal fun convertDoubleListToWritableArray(list: List<Double>): WritableArray {
    val array = Arguments.createArray()
    for (item in list) {
        array.pushDouble(item)
    }
    return array
}

internal fun convertLongListToWritableArray(list: List<Long>): WritableArray {
    val array = Arguments.createArray()
    for (item in list) {
        // JavaScript numbers are doubles, so longs go as doubles; millisecond timestamps stay
        // exact, being far below 2^53.
        array.pushDouble(item.toDouble())
    }
    return array
}

internal fun sendEvent(
    reactContext: ReactContext, eventName: String, params: WritableMap?
) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
}

@ReactMethod
fun addListener(eventName: String) {
    listenerCount += 1
}

@ReactMethod
fun removeListeners(count: Int) {
    listenerCount -= count
}
