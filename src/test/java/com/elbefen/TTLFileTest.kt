/*
 * Tests TTLFile and DebugFileWriter against real files in a JUnit temporary folder. file() hands
 * TTLFile its paths as char arrays. errorOf turns a thrown TTLException's error code into text, so
 * each test can match a fragment of the message. The tests cover writing numbers and reading them
 * back, the error raised for each misuse, and the line layout of DebugFileWriter's array dump.
 */
package com.elbefen

import com.elbefen.TTLFile.TPSFILEMODE.TPS_FILE_MODE_READ_ONLY
import com.elbefen.TTLFile.TPSFILEMODE.TPS_FILE_MODE_WRITE_ONLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TTLFileTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Text is written only when given, so a null text leaves the file uncreated, and its folder
     * too.
     */
    private fun file(name: String, text: String? = null): CharArray {
        val file = File(tmp.root, name)
        text?.let { file.writeText(it) }
        return file.absolutePath.toCharArray()
    }

    /** Runs [call], which must throw a TTLException, and returns the text of its error code. */
    private fun errorOf(call: () -> Unit): String {
        try {
            call()
        } catch (e: TTLException) {
            val text = TTLString()
            e.toString(text)
            return String(text.get()!!)
        }
        // fail throws an AssertionError, so the return below is never reached; Kotlin still needs
        // a String there.
        fail("no TTLException")
        return ""
    }

    @Test
    fun writesValuesOnLinesAndReadsThemBack() {
        val path = file("values.txt")
        val out = TTLFile(path, TPS_FILE_MODE_WRITE_ONLY)
        out.writeFLT32(2.5)
        out.writeNewLine()
        out.writeFLT32(-0.1)
        out.writeNewLine()
        out.close()
        // Each value is written with six decimals, and writeNewLine adds a bare newline after it.
        assertEquals("2.500000\n-0.100000\n", File(String(path)).readText())

        val input = TTLFile(path, TPS_FILE_MODE_READ_ONLY)
        assertEquals(2.5, input.scanFLT32(), 0.0)
        // scanFLT32 comes back at 32-bit precision, so -0.1 is compared with the float -0.1f
        // widened to Double.
        assertEquals(-0.1f.toDouble(), input.scanFLT32(), 0.0)
        assertTrue(errorOf { input.scanFLT32() }.contains("The end of the file was reached."))
    }

    @Test
    fun reportsEachFailureWithItsErrorCode() {
        val notANumber = TTLFile(file("text.txt", "abc\n"), TPS_FILE_MODE_READ_ONLY)
        assertTrue(errorOf { notANumber.scanFLT32() }.contains("Parsing a number failed."))
        assertTrue(errorOf { notANumber.write("1".toCharArray()) }.contains("not open for writing"))
        val output = TTLFile(file("out.txt"), TPS_FILE_MODE_WRITE_ONLY)
        assertTrue(errorOf { output.scanFLT32() }.contains("not opened for reading"))
        // The folder "missing" is never created, so the file cannot be opened and reports eof at
        // once.
        val unopened = TTLFile(file("missing/x.txt"), TPS_FILE_MODE_READ_ONLY)
        assertTrue(unopened.eof())
        // the code's text, then the description given with it
        assertTrue(errorOf { unopened.scanFLT32() }.contains("mExceptionMessage = The following object or pointer wasn't initialized:\nmFile\n"))
    }

    @Test
    fun debugFileWriterDumpsAnArrayFourEntriesALine() {
        val path = String(file("dump.txt"))
        val writer = DebugFileWriter(path)
        writer.dumpArrayOfReal(doubleArrayOf(1.5, -2.0, 0.25, 3.0, 10.0))
        writer.close()
        assertEquals(
            "Array size: 5\n\n[0000] +1.500000, [0001] -2.000000, [0002] +0.250000, [0003] +3.000000, \n" +
                "[0004] +10.000000, \n",
            File(path).readText()
        )
    }
}
