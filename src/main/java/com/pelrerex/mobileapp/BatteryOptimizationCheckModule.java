/*
 * Lets React Native JavaScript check whether Android battery optimization applies to this app and
 * open the system screens that change it. openRequestDisableOptimization stores its promise in a
 * field, and the activity listener registered in the constructor later resolves that stored
 * promise. It does so when a result with the matching request code arrives, querying the power
 * manager again instead of reading the result code.
 */
package com.pelrerex.mobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = BatteryOptimizationCheckModule.NAME)
public class BatteryOptimizationCheckModule extends ReactContextBaseJavaModule {
  public static final String NAME = "BatteryOptimizationCheck";
  private final ReactApplicationContext reactContext;
  /**
   * Request code passed to startActivityForResult and matched in onActivityResult, so results from
   * other activities are ignored.
   */
  private static final int REQUEST_BATTERY_OPTIMIZATION = 123;
  private Promise mPromise;

  public BatteryOptimizationCheckModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // The listener field is set by its initializer, which runs before this constructor body, so it
    // is non-null when registered here.
    reactContext.addActivityEventListener(mActivityEventListener); // Add activity listener
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void isBatteryOptEnabled(Promise promise) {
    String packageName = this.reactContext.getPackageName();
    PowerManager powerManager = (PowerManager) this.reactContext.getSystemService(Context.POWER_SERVICE);
    Log.e("If", "isBatteryOptEnabled: ");
    // The answer is inverted: if the app is not on the ignore list, optimization still applies and
    // the promise resolves true.
    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
      Log.e("called If", "isBatteryOptEnabled: ");
      promise.resolve(true);
    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void openOptimizationSettings() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    // The new-task flag is needed because the activity is started from an application context
    // rather than an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.reactContext.startActivity(intent);
  }

  @ReactMethod
  public void openRequestDisableOptimization(Promise promise) {
    this.mPromise = promise;
    String packageName = this.reactContext.getPackageName();
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    // The package URI tells the system dialog which app is asking for the exemption.
    intent.setData(Uri.parse("package:" + packageName));
    this.reactContext.startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION, null);
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_BATTERY_OPTIMIZATION) {
        if (mPromise != null) {

          Log.e("onActivityResult", "onActivityResult: ");
          String packageName = reactContext.getPackageName();
          PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
          // Here the sense is opposite to isBatteryOptEnabled: true means the app is now exempt
          // from optimization.
          if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {

            mPromise.resolve(false);
          } else {
            mPromise.resolve(true);
          }

        } else {
          // No pending promise to reject, so only notify the user
          Toast.makeText(reactContext, "Getting error in promise", Toast.LENGTH_LONG).show();
        }
      }
    }
  };
}
