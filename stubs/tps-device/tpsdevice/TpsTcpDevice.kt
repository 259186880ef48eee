// Stand-in for a TPS sensor reached over TCP/IP, test scope: a server listening on 127.0.0.1 only,
// on the port the caller sets, that streams TpsFrameSource's V1 frames to the client that connects,
// paced at [speed] times the sensor's 300 frames a second.
package tpsdevice

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket

class TpsTcpDevice(port: Int, val source: TpsFrameSource = TpsFrameSource()) : Closeable {
    /** Multiple of the real frame rate at which frames go out. */
    @Volatile var speed = 1.0
    /** The next this many frames go out with a wrong checksum. */
    @Volatile var badChecksumFrames = 0
    private val server = ServerSocket(port, 1, InetAddress.getLoopbackAddress())
    val connectionString = "127.0.0.1:$port"

    init {
        Thread { serve() }.apply { isDaemon = true }.start()
    }

    private fun serve() {
        try {
            server.accept().use { client ->
                val out = client.getOutputStream()
                val start = System.nanoTime()
                var sent = 0L
                while (!server.isClosed) {
                    val due = ((System.nanoTime() - start) / 1e9 * TpsFrameSource.FRAME_RATE * speed).toLong()
                    if (due <= sent) {
                        Thread.sleep(5)
                        continue
                    }
                    for (i in sent until minOf(due, sent + 1000)) {
                        val frame = source.nextFrame()
                        if (badChecksumFrames > 0) {
                            badChecksumFrames--
                            frame[frame.size - 1]++
                        }
                        out.write(frame)
                        sent++
                    }
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // closed by the test, or the framework dropped the link
        }
    }

    /** Stops listening and drops the client, as a sensor that is switched off. */
    override fun close() = server.close()
}
