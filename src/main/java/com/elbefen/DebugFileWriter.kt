/*
 * Writes debug text to a file: the constructor opens an output stream on the path, writeString
 * sends each string as bytes and flushes at once, dumpArrayOfReal formats a double array through
 * writeString, and close flushes and drops the stream, after which any write throws on the null
 * stream.
 */
package com.elbefen

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class DebugFileWriter @Throws(IOException::class) constructor(pathAndFilename: String) {
    private var mFile: File?
    private var mFop: FileOutputStream?

    init {
        mFile = File(pathAndFilename)
        mFop = FileOutputStream(mFile)
        if (!mFile!!.exists()) {
            mFile!!.createNewFile()
        }
    }

    @Throws(IOException::class)
    fun close() {
        if (mFop != null) {
            mFop!!.flush()
            mFop!!.close()
            mFop = null
        }
        mFile = null
    }


    fun dumpArrayOfReal(aRs: DoubleArray?) {
        if (aRs != null) {
            val arrSize = aRs.size
            try {
                writeString("Array size: $arrSize\n\n")

                // Entries written on the current row
                var rCount = 0
                for (r in 0 until arrSize) {
                    // Each entry is its index and value, e.g. index 3 holding 1.5 gives "[0003]
                    // +1.500000, "; Locale.US keeps the dot as decimal mark.
                    val out: String =
                        String.format(Locale.US, "[%04d] %+.6f, ", r, aRs[r])
                    writeString(out)
                    rCount++
                    if (rCount >= 4) {
                        rCount = 0
                        writeString("\n")
                    }
                }
                writeString("\n")
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } // if( aRs != null )
    } // function dumpArrayOfReal

    @Throws(IOException::class)
    fun writeString(s: String) {
        val bytes = s.toByteArray()
        mFop!!.write(bytes)
        mFop!!.flush()
    }
}
