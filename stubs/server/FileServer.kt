// Stands in for the landscape, appdata and weather servers: a small HTTP server on loopback that serves the files of one
// folder (GET <url>/<path> gives <folder>/<path>, the query string is ignored; 404 for what is not there).
// Start it alone with: java -cp <classes>:<kotlin-stdlib.jar> server.FileServer <folder> [port]
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class FileServer(folder: File, port: Int = 0) {
    private val root = folder.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /**
     * The paths asked for, with their query strings, in the order they came.
     */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                requests.add(it.requestURI.toString())
                val file = File(root, it.requestURI.path).canonicalFile
                if (file.isFile && file.path.startsWith(root.path + File.separator)) {
                    val bytes = file.readBytes()
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
    }

    fun start(): FileServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = FileServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080).start()
            println("Serving ${args[0]} at ${server.url}")
        }
    }
}
