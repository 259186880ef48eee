/*
 * Static helpers for the app's storage: they check the external storage state, build or create the
 * external files folder with its sessions and temp subfolders, and locate the internal sessions
 * and cache folders. They also copy and delete files, report free space in megabytes, and write a
 * raw resource out to a file. The helpers keep no state between calls, so each call reads the
 * storage state afresh.
 */
package com.elbefen.framework.android.framework

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

class AppDataStorage {

    /**
     * Gives the external storage root only when it is mounted writable; read-only and every other
     * state give null.
     */
    private fun checkForApplicationDataFolder(): File? {
        val state: String? = Environment.getExternalStorageState()
        val storageDirectory: File?

        if (Environment.MEDIA_MOUNTED == state) {
            storageDirectory = Environment.getExternalStorageDirectory()
        } else
        if (Environment.MEDIA_MOUNTED_READ_ONLY == state) {
            storageDirectory = null
        } else {
            storageDirectory = null
        }
        return storageDirectory
    }

    companion object {

        @Throws(IOException::class)
        fun copyFile(sourceFile: File, destFile: File) {
            var source: FileChannel? = null
            var destination: FileChannel? = null

            // FileOutputStream creates or truncates destFile before the copy starts.
            source = FileInputStream(sourceFile).getChannel()
            destination = FileOutputStream(destFile).getChannel()
            try {
                // Copies from offset 0 for the source's full size; the finally block closes both
                // channels even if the transfer throws.
                source!!.transferTo(0, source.size(), destination)
            } finally {
                source?.close()
                destination?.close()
            }
        }

        fun DeleteRecursive(fileOrDirectory: File) {

            if (fileOrDirectory.isDirectory()) {
                // listFiles returns null when the folder cannot be listed, and the !! then throws.
                for (child: File in fileOrDirectory.listFiles()!!) {
                    // delete fails on a non-empty folder, so the recursive call that follows
                    // empties such a child, and the delete at the end of that call removes it.
                    child.delete()
                    DeleteRecursive(child)
                }
            }
            fileOrDirectory.delete()
        }

        /**
         * Walks Android/data, then the package folder, then files. When a level is missing, it
         * creates that level and calls itself again to check from the top. Example: with the
         * package folder missing, the first call creates it, the second call creates files, and
         * the third call makes temp and sessions. A failed mkdir, or a missing Android/data,
         * returns false.
         */
        fun createAppDataFolder(context: Context): Boolean {
            var status: Boolean = false

            val packageName = context.packageName
            val baseDirectory: String = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data"
            var directoryToCheck: File = File(baseDirectory)
            if (directoryToCheck.exists()) {
                val folder: String = baseDirectory + "/" + packageName
                directoryToCheck = File(folder)
                if (directoryToCheck.exists()) {
                    val filesFolder: String = folder + "/" + "files"
                    directoryToCheck = File(filesFolder)
                    if (directoryToCheck.exists()) {
                        val sessionsPath: String = filesFolder + "/" + "sessions"
                        val tempPath: String = filesFolder + "/" + "temp"
                        val sessionsDir: File = File(sessionsPath)
                        val tempDir: File = File(tempPath)
                        // Each of the temp and sessions folders must exist already or be created.
                        if ((tempDir.exists() || tempDir.mkdir()) && (sessionsDir.exists() || sessionsDir.mkdir())) {
                            status = true
                        } else {
                            status = false
                        }
                    } else {
                        status = directoryToCheck.mkdir()
                        if (status) {
                            status = createAppDataFolder(context)
                        }
                    }
                } else {
                    status = directoryToCheck.mkdir()
                    if (status) {
                        status = createAppDataFolder(context)
                    }
                }
            }
            return status
        }

        fun createSessionsDataFolder(context: Context): Boolean {
            // getDir has already created the folder, so mkdirs only repeats that if it is gone.
            return getAppSessionsFolder(context).let { it.isDirectory || it.mkdirs() }
        }

        fun isAppDataFolderPresent(context: Context): Boolean {
            var status: Boolean

            // Read-only media counts as mounted here, so the folder can be reported present while
            // it cannot be written.
            if (isMediaMounted()) {
                val dataFolder: File = getAppDataFolder(context)

                status = dataFolder.exists()
            } else {
                status = false
            }
            return status
        }

        fun getAppDataFolder(context: Context): File {
            val dataFolderPath: String = getAppDataFolderPath(context)
            return File(dataFolderPath)
        }

        fun getAppDataFolderPath(context: Context): String {
            // For package p, the path is <external root>/Android/data/p/files, the same folder
            // that createAppDataFolder builds.
            val packageName: String? = context.packageName
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    .toString() + "/Android/data/" + packageName + "/files"
        }

        fun getAppSessionsFolder(context: Context): File {

            // Context.getDir creates the folder when needed under the app's internal data
            // directory, with an "app_" prefix on the name, not under the external files path.
            return context.getDir("Sessions", Context.MODE_PRIVATE)
        }

        fun getAppTempFolder(context: Context): File {
            return File(context.getCacheDir().getAbsolutePath())
        }
        fun isMediaMounted(): Boolean {
            val mediaState = Environment.getExternalStorageState()

            return (Environment.MEDIA_MOUNTED == mediaState) || (Environment.MEDIA_MOUNTED_READ_ONLY == mediaState)
        }

        fun isMediaWritable(): Boolean {
            // Unlike isMediaMounted, this accepts only MEDIA_MOUNTED and rejects read-only media.
            val status: Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            return status
        }

        // Free space in megabytes
        fun getFreeSpaceForPath(path: File): Long {
            val stats = StatFs(path.getPath())
            val availableBlocks: Long = stats.getAvailableBlocksLong()
            val blockSize: Long = stats.getBlockSizeLong()

            // Integer division truncates: 2,000 free blocks of 4,096 bytes are 8,192,000 bytes,
            // which gives 7 rather than 7.8.
            return availableBlocks * blockSize / (1024 * 1024)
        }
        fun getSessionFolderFreeMemory(context: Context): Long {
            // Measures the internal sessions folder, not the external one.
            return getFreeSpaceForPath(getAppSessionsFolder(context))
        }
        fun freeSpaceOnExtMedia(): Long {
            val externalStorage = Environment.getExternalStorageDirectory()
            return getFreeSpaceForPath(externalStorage)
        }
        fun freeSpaceInTemp(context: Context): Long {
            return getFreeSpaceForPath(context.getCacheDir())
        }
        @Throws(IOException::class)
        fun createFile(outputFile: String, context: Context, inputRawResources: Int): Long {
            var totalBytesRead: Long = 0
            val f = FileOutputStream(outputFile)
            val resources = context.getResources()
            val tmp = ByteArray(64 * 1024)

            val `is` = resources.openRawResource(inputRawResources)
            var bytesRead = `is`.read(tmp)
            while (bytesRead > 0) {
                // A full 64 KiB read writes the whole buffer directly.
                if ((64 * 1024) == bytesRead) {
                    f.write(tmp)
                } else {
                    // A short read is copied into an array of exactly that length, so leftover
                    // bytes from the previous read are not written.
                    val tmpBuff = ByteArray(bytesRead)
                    System.arraycopy(tmp, 0, tmpBuff, 0, bytesRead)
                    f.write(tmpBuff)
                }
                // The returned total is the byte count of the resource, summed over every read.
                totalBytesRead = totalBytesRead + bytesRead

                bytesRead = `is`.read(tmp)
            }
            `is`.close()

            f.flush()
            f.close()
            return totalBytesRead
        }
    }
}
