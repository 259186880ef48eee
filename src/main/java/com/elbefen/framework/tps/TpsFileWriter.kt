/*
 * Opens a TTLFileBase on the given file and records which export format it writes, starting at
 * none. Only this class or a subclass can change it.
 */
package com.elbefen.framework.tps

import com.elbefen.framework.TTLFileBase

import java.io.File
import java.io.FileNotFoundException

class TpsFileWriter @Throws(FileNotFoundException::class)
constructor(file: File) : TTLFileBase(file) {
    var exportFileType = EXPORT_FILE_TYPE.EFT_NONE
        protected set

    enum class EXPORT_FILE_TYPE {
        EFT_NONE,
        EFT_SSF,
        EFT_CSV
    }
}
