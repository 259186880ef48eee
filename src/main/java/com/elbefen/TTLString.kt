package com.elbefen

class TTLString {
    private var mData: CharArray? = null
    val length: Int
        get() = helperStrlen(mData)

    private fun initMembers() {
        mData = null
    }

    private fun safeDeallocate() {
        mData = null
    }

    fun clear() {
        safeDeallocate()
    }

    // counts the characters before the trailing '\u0000', as strlen does
    private fun helperStrlen(str: CharArray?): Int {
        return str?.indexOf('\u0000')?.takeIf { it >= 0 } ?: str?.size ?: 0
    }

    private fun concatenate(newStr: CharArray?) {
        if (newStr != null) {
            concatenate(String(newStr))
        }
    }

    fun assign(newVal: CharArray) {
        safeDeallocate()
        concatenate(newVal)
    }

    // copies both parts char by char into a new buffer with a trailing '\u0000'
    private fun concatenate(newStr: String?) {
        if (newStr != null) {
            val thisLength = length
            val strLength = newStr.length
            val fullLength = thisLength + strLength
            val newData = CharArray(fullLength + 1)
            if (mData != null) {
                for (i in 0 until thisLength) {
                    newData[i] = mData!![i]
                }
                safeDeallocate()
            }
            for (i in 0 until strLength) {
                newData[i + thisLength] = newStr[i]
            }
            newData[fullLength] = '\u0000'
            mData = newData
        }
    }

    fun assign(newVal: String) {
        safeDeallocate()
        concatenate(newVal)
    }

    fun append(subString: String) {
        concatenate(subString)
    }

    fun assign(newVal: TTLString) {
        safeDeallocate()
        // get() returns the other buffer with its end marker, which is copied too; length still
        // stops at the first marker.
        concatenate(newVal.get())
    }

    fun append(subString: CharArray?) {
        concatenate(subString)
    }

    fun append(subString: TTLString) {
        append(subString.get())
    }

    fun format(format: String, vararg args: Any?): TTLString {
        // Uses the default locale, unlike TTLFile.writeFLT32.
        val newStr = String.format(format, *args)
        assign(newStr)
        return this
    }

    fun get(): CharArray? {
        return mData
    }

    init {
        initMembers()
    }
}
