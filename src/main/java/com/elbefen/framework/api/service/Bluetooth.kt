/*
 * Watches the default Bluetooth adapter and runs a one-shot callback once Bluetooth is on. The
 * init block gets the adapter and registers a receiver for state changes. enableBT stores the
 * listener and then either switches the adapter on, leaving the receiver to fire the callback when
 * STATE_ON arrives, or calls the listener at once. The listener is cleared after it fires, so a
 * stored listener is notified at most once. onDestroy unregisters the receiver.
 */
package com.elbefen.framework.api.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.elbefen.framework.api.listener.BTEnableListener

/**
 * Tracks the Bluetooth adapter state and notifies a listener once Bluetooth is enabled.
 */
open class Bluetooth(protected var mContext: Context) {
    protected var mBTAdapter: BluetoothAdapter?
    private var mBTListener: BTEnableListener? = null

    protected open fun onDestroy() {
        try {
            mContext.unregisterReceiver(mBTReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w("Bluetooth.class", "Exception: " + e.message)
        }
    }

    private val mBTReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // The Int.MIN_VALUE default means an intent without the extra never matches
                // STATE_ON.
                val btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                if (btState == BluetoothAdapter.STATE_ON) {
                    if (mBTListener != null) {
                        mBTListener!!.onBTEnabled()
                        mBTListener = null
                    }
                }
            }
        }
    }

    fun isBTEnabled(): Boolean {
        return if (mBTAdapter != null) {
            mBTAdapter!!.isEnabled()
        } else false
    }

    fun enableBT(btListener: BTEnableListener) {
        mBTListener = btListener
        // When the adapter is null or already enabled, control falls through and the listener is
        // called at once.
        if (mBTAdapter != null) {
            if (!mBTAdapter!!.isEnabled) {
                mBTAdapter!!.enable()
                return
            }
        }
        if (mBTListener != null) {
            mBTListener!!.onBTEnabled()
            mBTListener = null
        }
    }

    /**
     * Register receiver to get notified of Bluetooth state change.
     */
    init {
        mBTAdapter = BluetoothAdapter.getDefaultAdapter()
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            mContext.registerReceiver(mBTReceiver, filter)
        } catch (e: Exception) {
            Log.w("Bluetooth.class", "Error registering receiver: " + e.message)
        }
    }
}
