/*
 * Wraps one numeric error code, which defaults to -1 (E_UNDEFINED), and turns it into a fixed
 * English message. The codes count up from E_NONE = 0, so only 0 means success. toString does not
 * return text; it hands the message to the given TTLString's assign, leaving that object to hold
 * the result.
 */
package com.elbefen

class TTLError(var errorCode: Int = -1) {

    companion object {
        val E_NONE = 0;
        /**
         * Equals -1, the constructor default, so a fresh TTLError without a code reports as an
         * error.
         */
        val E_UNDEFINED = E_NONE - 1;
        val E_NULL_POINTER = E_NONE + 1;
        val E_REQUIRED_PARAM_NULL = E_NONE + 2;
        val E_MEMORY_ALLOCATION_FAILED = E_NONE + 3;
        val E_INVALID_NUMBER_FORMAT = E_NONE + 4;
        val E_TIME_UNABLE_TO_GET_CLOCK_RESOLUTION = E_NONE + 5;
        val E_FILE_OPENING_FAILED = E_NONE + 6;
        val E_FILE_NOT_OPEN_FOR_READING = E_NONE + 7;
        val E_FILE_NOT_OPEN_FOR_WRITING = E_NONE + 8;
        val E_FILE_HANDLE_IS_NULL = E_NONE + 9;
        val E_FILE_CLOSE = E_NONE + 10;
        val E_FILE_CREATION_FAILED = E_NONE + 11;
        val E_FILENAME_IS_NULL = E_NONE + 12;
        val E_FILE_IO_ERROR = E_NONE + 13;
        val E_FILE_EOF_REACHED = E_NONE + 14;
    }

    /**
     * True for every code except E_NONE, including the default -1.
     */
    fun isError(): Boolean = (errorCode != E_NONE)

    /**
     * The parameter shadows the property, so this.errorCode is needed to reach the stored code.
     */
    fun isEqual(errorCode: Int): Boolean = (errorCode == this.errorCode)

    fun toString(errorString: TTLString) {
        // Code 5, the clock resolution failure, has no message of its own and reads as undefined,
        // like -1.
        if (errorCode == E_UNDEFINED || errorCode == E_TIME_UNABLE_TO_GET_CLOCK_RESOLUTION) {
            errorString.assign("Undefined error.");
        } else if (errorCode == E_NONE) {
            errorString.assign("No error.");
        } else if (errorCode == E_NULL_POINTER) {
            errorString.assign("The following object or pointer wasn't initialized:");
        } else if (errorCode == E_REQUIRED_PARAM_NULL) {
            errorString.assign("A required parameter was null.");
        } else if (errorCode == E_MEMORY_ALLOCATION_FAILED) {
            errorString.assign("A memory allocation failed.");
        } else if (errorCode == E_INVALID_NUMBER_FORMAT) {
            errorString.assign("Parsing a number failed.");
        } else if (errorCode == E_FILE_OPENING_FAILED) {
            errorString.assign("Failed to open file.");
        } else if (errorCode == E_FILE_NOT_OPEN_FOR_READING) {
            errorString.assign("The file object was not opened for reading.");
        } else if (errorCode == E_FILE_NOT_OPEN_FOR_WRITING) {
            errorString.assign("The file object was not open for writing.");
        } else if (errorCode == E_FILE_HANDLE_IS_NULL) {
            errorString.assign("The file handle is null.");
        } else if (errorCode == E_FILE_CLOSE) {
            errorString.assign("Error on closing file.");
        } else if (errorCode == E_FILE_CREATION_FAILED) {
            errorString.assign("The file creation failed.");
        } else if (errorCode == E_FILENAME_IS_NULL) {
            errorString.assign("The filename parameter is null.");
        } else if (errorCode == E_FILE_IO_ERROR) {
            errorString.assign("File I/O error.");
        } else if (errorCode == E_FILE_EOF_REACHED) {
            errorString.assign("The end of the file was reached.");
        } else {
            errorString.assign("Undefined error.");
        }
    }
}
