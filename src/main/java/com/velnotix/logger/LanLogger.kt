/*
 * Sends log text over TCP to a debug server found on the local network by UDP multicast. On
 * creation, and whenever a log finds no open socket or a write fails, waitForServer joins the
 * group, sends a hello, and waits for a reply of the form prefix:host:port. It then connects to
 * that host. The waiting flag keeps a second search from starting while one is running, and closed
 * stops new searches after close. Logs given while no socket is connected are dropped, not queued.
 */
package com.velnotix.logger

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LanLogger : LoggerInterface {
    private var socket: Socket? = null
    /**
     * Set under the object lock in waitForServer and cleared by the search coroutine when it ends.
     */
    private var waiting = false
    /**
     * Once true, no new search starts, and a socket connected later is closed at once.
     */
    private var closed = false

    @OptIn(ExperimentalCoroutinesApi::class)
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)

    companion object {
        private const val ip = "230.0.0.100"
        private const val port = 10090
    }

    init {
        waitForServer()
    }

    @Synchronized
    private fun waitForServer() {
        if (waiting || closed) {
            return
        }
        waiting = true
        // Runs on the shared IO pool, not the single-thread dispatcher, since receive blocks until
        // a reply arrives and would stall queued logs.
        GlobalScope.launch(Dispatchers.IO) {
            var multicastSocket: MulticastSocket? = null
            val group = InetAddress.getByName(ip)

            try {
                // 创建UDP套接字
                multicastSocket = MulticastSocket(port)
                multicastSocket.joinGroup(group)  // 加入多播组

                // 64 KB holds any UDP datagram, so no reply is cut short.
                val buffer = ByteArray(65536)
                val packet = DatagramPacket(buffer, buffer.size)

                val hello = "Yeelock Debug Client"
                val helloBytes = hello.toByteArray()
                // 发送的数据
                val sendPacket = DatagramPacket(
                    helloBytes,
                    helloBytes.size, group,
                    port
                )
                // The hello goes to the group itself, so this socket may receive it back. It lacks
                // the reply prefix and is skipped.
                multicastSocket.send(sendPacket)    // 发送数据到组播地址和端口
                while (true) { // 持续接收服务端应答数据包
                    multicastSocket.receive(packet) // 接收服务端的数据包
                    try {
                        val message =
                            String(packet.data, packet.offset, packet.length)
                        if (message.startsWith("Yeelock Debug:")) {
                            // E.g. "Yeelock Debug:hostname:9000" gives host hostname and port
                            // 9000. A missing or non-numeric port, or a failed connect, throws;
                            // that reply is then ignored and listening goes on.
                            val parts = message.split(":")
                            connect(parts[1], parts[2].toInt())
                            waiting = false
                            break
                        }
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            } finally {
                // A failed search ends too, so that the next log searches again.
                waiting = false
                try {
                    multicastSocket?.leaveGroup(group)
                } catch (_: Exception) {
                }
                multicastSocket?.close()
            }
        }
    }

    private fun connect(host : String, port : Int) {
        // This is a blocking connect on the search coroutine. The closed check under the lock
        // catches a close that happened during the search.
        val socket = Socket(host, port)
        synchronized(this) {
            if (closed) socket.close() else this.socket = socket
        }
    }

    override fun log(string: String) {
        GlobalScope.launch(dispatcher) {
            // Reads the field once, so a concurrent close setting it to null cannot change it
            // mid-check.
            val socket = socket
            if (socket == null || socket.isClosed) {
                waitForServer()
                return@launch
            }
            try {
                socket.getOutputStream().write(string.toByteArray())
            } catch (_: Exception) {
                // On a failed write, the socket is dropped and a new search starts; the text that
                // failed is lost.
                socket.close()
                this@LanLogger.socket = null
                waitForServer()
            }
        }
    }

    override fun flush() {
        val socket = socket ?: return
        socket.getOutputStream()?.flush()
    }

    @Synchronized
    override fun close() {
        // Setting closed first, under the lock, lets a connect that finishes later see it and
        // close its own socket.
        closed = true
        val socket = socket
        socket?.close()
        this.socket = null
    }
}
