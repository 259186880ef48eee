/*
 * Opens the given file for reading and writing as soon as the object is built, then reads it line
 * by line, with a seek back to the start so the same file can be read again. A companion builds
 * session file names from a time stamp.
 */
package com.elbefen.framework

import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.Date

open class TTLFileBase(protected var mFile: File) {

    protected var mRandomAccessFile: RandomAccessFile
    private var mOpened: Boolean = false

    companion object {
        fun makeFilename(suffix: String): String {
            return TTLFileBase.makeFilename(Date(), suffix)
        }
        fun makeFilename(date: Date, suffix: String): String {
            val fmtDate = Calendar.getInstance()

            fmtDate.setTime(date)
            // Calendar.MONTH counts from 0, hence the +1, and each field is zero-padded: month
            // index 0 becomes 01, and a time of 9:05:07 becomes 090507, so names sort in time
            // order.
            return String.format("session_%04d%02d%02d_%02d%02d%02d%s", fmtDate.get(Calendar.YEAR), fmtDate.get(Calendar.MONTH) + 1,
                    fmtDate.get(Calendar.DAY_OF_MONTH), fmtDate.get(Calendar.HOUR_OF_DAY), fmtDate.get(Calendar.MINUTE),
                    fmtDate.get(Calendar.SECOND), suffix)
        }
    }

    init {
        // Mode "rw" creates the file if it is missing; if it cannot be opened, the constructor
        // throws and no object exists.
        mRandomAccessFile = RandomAccessFile(mFile, "rw")
        mOpened = true
    }

    fun close() {
        mRandomAccessFile.close()
        mOpened = false
    }

    // null at the end of the file
    fun readLine(): String? {
        // RandomAccessFile.readLine turns each byte into one char, so multi-byte text is not
        // decoded as UTF-8.
        return mRandomAccessFile.readLine()
    }

    fun resetReadPointer() {
        // After this, the next readLine starts again from the first line.
        mRandomAccessFile.seek(0)
    }
}
