/*
 * Records raw incoming bytes into a file inside the given base folder. The constructor already
 * opens a new file, named by TTLFileBase.makeFilename(".raw"), and write appends to it and
 * flushes. If opening fails, each later write tries to open a fresh file. close ends the stream.
 * getBinaryRecordedSessionList does not use the recorder's file or folder; it scans the app
 * sessions folder for recordings.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

import android.content.Context
import android.util.Log

import com.elbefen.framework.TTLFileBase
import com.elbefen.framework.android.framework.AppDataStorage

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException

class RawFileRecorder(baseFolder: File) {
    // Fields
    private val baseFolder: File

    /**
     * Name of the file last attempted, relative to baseFolder. It is set before the stream opens,
     * so it holds a name even when opening failed.
     */
    var rawFilename: String? = null
        private set

    /**
     * Stays null until startRecording manages to open the target file.
     */
    private var outputStream: BufferedOutputStream? = null

    init {
        this.baseFolder = baseFolder
        startRecording()
    }

    /**
     * Writes the first length bytes and flushes on every call, so data reaches the file without a
     * close. An IOException is logged, not thrown; while no file could be opened, nothing is
     * written.
     */
    fun write(buffer: ByteArray, length: Int) {
        // Each retry asks makeFilename for a new name, so rawFilename can change between writes.
        if (null == outputStream) {
            startRecording()
        }
        try {
            outputStream?.write(buffer, 0, length)
            outputStream?.flush()
        } catch (e: IOException) {
            Log.e(this.javaClass.name, e.message, e)
        }
    }

    /**
     * Unlike write, close lets an IOException reach the caller.
     */
    fun close() {
        outputStream?.close()
    }

    private fun startRecording() {
        try {
            rawFilename = TTLFileBase.makeFilename(".raw")
            val targetFile = File(baseFolder.absolutePath + "/" + rawFilename)
            outputStream = BufferedOutputStream(FileOutputStream(targetFile.absolutePath))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Searches one level deep: only regular ".raw" files inside the direct subfolders of the
     * sessions folder are returned. Files lying directly in the sessions folder are not.
     */
    fun getBinaryRecordedSessionList(context: Context): List<File> {
        val filenameFilter = FilenameFilter { dir, name -> name.endsWith(".raw") }
        val homeDir = File(AppDataStorage.getAppSessionsFolder(context).absolutePath)
        val subDirs = homeDir.listFiles()
        val resultFiles = ArrayList<File>()
        for (dir in subDirs) {
            if (dir.isDirectory) {
                var files = dir.listFiles(filenameFilter)
                for (file in files) {
                    if (file.isFile) {
                        resultFiles.add(file)
                    }
                }
            }
        }
        return resultFiles
    }

}
