/*
 * Hands React Native two native modules, TPSModule and BatteryOptimizationCheckModule, both built
 * on the same application context, and no view managers.
 */
package com.pelrerex.mobileapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MobileAppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TPSModule(reactContext), BatteryOptimizationCheckModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
