package com.elbefen.framework.api.utils

import android.content.Context
import android.os.Environment

import java.io.File

/**
 * Holds the context process-wide; setContext must run before fmkBaseFolder is read, or the
 * package-name lookup throws.
 */
object DataFileManager {
    private var mContext: Context? = null
    private val FMK_BASE_FOLDER = "/fmk"

    /**
     * Base folder is /fmk in the application scope of External File System (SDCARD)
     */
    val fmkBaseFolder: String
        get() {
            val sdCard = Environment.getExternalStorageDirectory().absolutePath
            // Shape: <external storage>/Android/data/<package name>/fmk, rebuilt on every read.
            return sdCard + File.separator + "Android" + "/data" + "/" + mContext!!.packageName + FMK_BASE_FOLDER
        }

    fun setContext(ctx: Context) {
        mContext = ctx
        // Creates the folder tree as a side effect; the boolean result is not passed on to the
        // caller.
        createFmkBaseFolder()
    }

    /**
     * Creates the external storage folders /Android/data/"app package name"/fmk
     */
    private fun createFmkBaseFolder(): Boolean {

        // no need to create base path if it already exists
        val fmkBaseFolder = fmkBaseFolder
        var f = File(fmkBaseFolder)
        if (f.exists()) {
            return true
        }

        var result = true

        // manually create all the dirs
        val sdCard = Environment.getExternalStorageDirectory().absolutePath
        // mkdir makes one level only, so each level is created in turn, returning false at the
        // first that fails. Levels already present keep result true.
        var externalFilePath = sdCard + File.separator + "Android"
        f = File(externalFilePath)
        if (!f.exists()) {
            result = f.mkdir()
        }
        if (!result) {
            return false
        }

        // data
        externalFilePath += "/data"
        f = File(externalFilePath)
        if (!f.exists()) {
            result = f.mkdir()
        }
        if (!result) {
            return false
        }
        // data/<package name>
        externalFilePath += "/" + mContext!!.packageName
        f = File(externalFilePath)
        if (!f.exists()) {
            result = f.mkdir()
        }
        if (!result) {
            return false
        }

        // data/<package name>/fmk
        externalFilePath += FMK_BASE_FOLDER
        f = File(externalFilePath)
        if (!f.exists()) {
            result = f.mkdir()
        }
        return result
    }
}
