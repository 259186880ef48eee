/*
 * Wraps one text file, opened either for reading or for writing, by holding a BufferedReader or a
 * BufferedWriter in mFile and telling the two apart by exact class. Values go out as text through
 * write, writeFLT32 and writeNewLine, and come back one per line through scanFLT32. A writer must
 * therefore follow each number with writeNewLine for it to be read back. Failures surface as
 * TTLException with a TTLError code, except a failed open, which only leaves mFile null.
 */
package com.elbefen

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Locale

class TTLFile @Throws(TTLException::class) constructor(pathAndFilename: CharArray, mode: TPSFILEMODE) {
    private var mFile: Any? = null
    init {
        // The Boolean from open is dropped, so a path that cannot be opened still yields an
        // object, with mFile null and eof() true.
        open(pathAndFilename, mode)
    }
    enum class TPSFILEMODE {
        TPS_FILE_MODE_READ_ONLY,
        TPS_FILE_MODE_WRITE_ONLY
    }
    @Throws(TTLException::class)
    fun close() {
        if (mFile != null) {
            try {
                if ((mFile as Any).javaClass == BufferedReader::class.java) {
                    (mFile as BufferedReader).close()
                } else {
                    if ((mFile as Any).javaClass == BufferedWriter::class.java) {
                        (mFile as BufferedWriter).close()
                    }
                }
            } catch (e: IOException) {
                throw TTLException(
                    TTLError.E_FILE_CLOSE,
                    (e.toString()).toCharArray()
                )
            }
        }
    }
    /**
     * True only when no reader or writer is held, as after a failed open; it says nothing about
     * having read the last line, which scanFLT32 reports by throwing.
     */
    fun eof(): Boolean {
        return mFile == null
    }

    @Throws(TTLException::class)
    fun open(pathAndFilename: CharArray?, mode: TPSFILEMODE): Boolean {
        if (pathAndFilename == null) {
            throw TTLException(
                TTLError.E_NULL_POINTER,
                "pathAndFilename"
            )
        }
        try {
            val s = String(pathAndFilename)
            when (mode) {
                TPSFILEMODE.TPS_FILE_MODE_READ_ONLY -> mFile =
                    BufferedReader(FileReader(s))
                TPSFILEMODE.TPS_FILE_MODE_WRITE_ONLY -> mFile =
                    BufferedWriter(FileWriter(s))
            }
        } catch (e: IOException) {
            // FileNotFoundException is an IOException, so a missing file lands here and gives
            // false rather than an exception.
            mFile = null
        }
        return if (mFile == null) {
            false
        } else true
    }


    @Throws(TTLException::class)
    fun scanFLT32(): Double {
        var sFLT32: String
        if (mFile == null) {
            throw TTLException(
                TTLError.E_NULL_POINTER,
                "mFile"
            )
        }
        if ((mFile as Any).javaClass != BufferedReader::class.java) {
            throw TTLException(
                TTLError.E_FILE_NOT_OPEN_FOR_READING,
                "mFile"
            )
        }
        var fReturn = 0.0
        try {
            // Each value takes one line: code 14 at end of file, 4 for a bad number and 13 for a
            // read error.
            sFLT32 = (mFile as BufferedReader).readLine() ?: throw TTLException(
                TTLError.E_FILE_EOF_REACHED
            )
            try {
                // Parsing goes through Float, so the result has only single precision: "0.1"
                // returns 0.10000000149011612.
                fReturn = sFLT32.toFloat().toDouble()
            } catch (e: NumberFormatException) {
                throw TTLException(TTLError.E_INVALID_NUMBER_FORMAT)
            }
        } catch (e: IOException) {
            throw TTLException(TTLError.E_FILE_IO_ERROR)
        }
        return fReturn
    }

    @Throws(TTLException::class)
    fun writeNewLine() {
        val cs = "\n".toCharArray()
        write(cs)
    }

    @Throws(TTLException::class)
    fun writeFLT32(value: Double) {
        // Locale.US keeps '.' as the decimal point, and %f gives six decimals and no newline, so
        // 1.5 is written as 1.500000.
        val s = String.format(Locale.US, "%f", value)
        val cs = s.toCharArray()
        write(cs)
    }

    @Throws(TTLException::class)
    fun write(s: CharArray): Boolean {
        if (mFile == null) {
            throw TTLException(
                TTLError.E_NULL_POINTER,
                "mFile"
            )
        }
        if ((mFile as Any).javaClass != BufferedWriter::class.java) {
            throw TTLException(
                TTLError.E_FILE_NOT_OPEN_FOR_WRITING,
                "mFile"
            )
        } else {
            try {
                (mFile as BufferedWriter).write(s)
                return true
            } catch (e: Exception) {
                throw TTLException(TTLError.E_FILE_IO_ERROR)
            }
        }
    }
}
