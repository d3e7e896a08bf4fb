// Stands in for the landscape, appdata and weather servers: a small HTTP server on loopback that serves the files of one
// folder (GET <url>/<path> gives <folder>/<path>, the query string is ignored; 404 for what is not there). A
// landscape's files are in <folder>/l/<short id>/; the random landscape script, RANDOM_LANDSCAPE_PATH, answers
// {"id": ...} with the short id of one of those folders picked at random ({} when there is none).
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
                val bytes = if (it.requestURI.path == RANDOM_LANDSCAPE_PATH) {
                    val id = File(root, "l").listFiles { f -> f.isDirectory }.orEmpty().randomOrNull()?.name
                    (if (id == null) "{}" else "{\"id\": \"$id\"}").toByteArray()
                } else if (file.isFile && file.path.startsWith(root.path + File.separator)) {
                    file.readBytes()
                } else {
                    null
                }
                if (bytes != null) {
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
        const val RANDOM_LANDSCAPE_PATH = "/api/random_landscape"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = FileServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080).start()
            println("Serving ${args[0]} at ${server.url}")
        }
    }
}
