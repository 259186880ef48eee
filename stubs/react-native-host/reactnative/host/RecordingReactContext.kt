// Stand-in for the React Native host, test scope: a ReactApplicationContext whose JS event
// emitter records each emit(name, data) instead of handing it to a JavaScript engine.
package reactnative.host

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.TimeUnit

class RecordingReactContext(base: Context) : ReactApplicationContext(base) {
    class Event(val name: String, val data: Any?) {
        override fun toString() = "$name: $data"
    }

    val events = mutableListOf<Event>()
    var onEvent: ((Event) -> Unit)? = null

    private val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
        val event = Event(name, data)
        synchronized(events) {
            events.add(event)
            (events as Object).notifyAll()
        }
        onEvent?.invoke(event)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    override fun hasActiveReactInstance() = true

    fun events(name: String): List<Event> = synchronized(events) { events.filter { it.name == name } }

    /** Waits until an event named [name] for which [match] holds has been emitted, and returns it. */
    fun awaitEvent(name: String, timeoutMs: Long = 10_000, match: (Event) -> Boolean = { true }): Event {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        synchronized(events) {
            while (true) {
                events.firstOrNull { it.name == name && match(it) }?.let { return it }
                val left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
                if (left <= 0) throw AssertionError("no \"$name\" event within $timeoutMs ms; got $events")
                (events as Object).wait(left)
            }
        }
    }
}
