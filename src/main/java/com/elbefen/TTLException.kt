/*
 * Carries an error code and a readable message for the com.elbefen classes. Every constructor goes
 * through setLastError, which stores the code in the held TTLError and has it write its text into
 * mExceptionMessage. The two-argument forms add a newline and the extra detail after that text.
 * Nothing is passed to Exception's own constructor, so getMessage() stays null and
 * toString(TTLString) is the way to read the text.
 */
package com.elbefen

class TTLException : Exception {
    private var mErrorCode: TTLError? = TTLError()
    private var mExceptionMessage: TTLString? = TTLString()

    fun setErrorCode(mErrorCode: TTLError) {
        this.mErrorCode = mErrorCode
    }

    fun setExceptionMessage(mExceptionMessage: TTLString) {
        this.mExceptionMessage = mExceptionMessage
    }

    constructor() {
        setLastError(TTLError.E_NONE)
    }
    constructor(errorCode: Int) {
        setLastError(errorCode)
    }
    constructor(errorCode: Int, pszAdditionalErrorDescription: CharArray) {
        setLastError(errorCode, pszAdditionalErrorDescription)
    }
    constructor(errorCode: Int, s: String) {
        val cs: CharArray = s.toCharArray()
        setLastError(errorCode, cs)
    }
    private fun setLastError(errorCode: Int): Boolean {
        // The message is rebuilt only when the code differs from the one already held, and every
        // constructor ignores the returned flag.
        if (!mErrorCode!!.isEqual(errorCode)) {
            mErrorCode!!.errorCode = errorCode
            mErrorCode!!.toString(mExceptionMessage!!)
        }
        return mErrorCode!!.isError()
    }
    private fun setLastError(errorCode: Int, pszAdditionalErrorDescription: CharArray): Boolean {
        if (!mErrorCode!!.isEqual(errorCode)) {
            val string = TTLString()
            mErrorCode!!.errorCode = errorCode
            mErrorCode!!.toString(string)
            // Example: code text "Bad value" with extra "x" gives the message "Bad value\nx".
            val s: String =
                String.format("%s\n%s", String(string.get()!!, 0, string.length), String(pszAdditionalErrorDescription))
            mExceptionMessage!!.assign(s)
        }
        return mErrorCode!!.isError()
    }
    fun toString(s: TTLString) {
        val string = TTLString()
        mErrorCode!!.toString(string)
        var str: String =
            super.toString() + "mErrorCode = " + mErrorCode!!.errorCode + "(" + String(string.get()!!, 0, string.length) + ")"
        str += ", mExceptionMessage = " + mExceptionMessage!!.get()?.let { String(it, 0, mExceptionMessage!!.length) }
        str += "\n"
        val cs = str.toCharArray()
        s.assign(cs)
    }

}
