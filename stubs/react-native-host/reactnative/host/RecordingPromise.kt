// Stand-in for the React Native host, test scope: a Promise that records how it was settled.
package reactnative.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class RecordingPromise : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var rejected = false
    @Volatile var rejectCode: String? = null
    @Volatile var rejectMessage: String? = null

    /**
     * A later resolve or reject overwrites this, while React Native's promise ignores calls after
     * the first.
     */
    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String?, message: String?) = fail(code, message)
    override fun reject(code: String?, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable?) = fail(null, throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = fail(null, throwable?.message)
    override fun reject(code: String?, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
    @Deprecated("as in Promise")
    override fun reject(message: String?) = fail(null, message)

    /**
     * Any userInfo is dropped; React Native's promise passes it on to JavaScript.
     */
    private fun fail(code: String?, message: String?) {
        rejectCode = code
        rejectMessage = message
        rejected = true
        settled = true
    }

    override fun toString() = if (!settled) "pending" else if (rejected) "rejected $rejectCode: $rejectMessage" else "resolved $value"
}
