// Stand-in for the phone's storage, test scope: a TPS session is only created with mounted,
// writable external storage and 10 MB free there and in the cache folder.
package tpsdevice

import android.content.Context
import android.os.Environment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

fun mountExternalStorage(context: Context) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    for (folder in listOf(Environment.getExternalStorageDirectory(), context.cacheDir)) {
        ShadowStatFs.registerStats(folder, 1_000_000, 1_000_000, 1_000_000)
    }
}
