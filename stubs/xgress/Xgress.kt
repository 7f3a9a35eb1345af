// Stand-in for the xgress site, which can't be had here. It serves GET /agent/<name> on loopback
// from an agents file, one agent a line: name, faction and last activity (dd/MM/yyyy, HH:mm:ss,
// GMT), tab-separated. An unknown agent gets status 200 and the site's "not found" text alone.
package xgress

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class Xgress(agents: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/agent/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/agent/")
            val agent = agents.readLines().map { it.split("\t") }.firstOrNull { it[0] == name }
            val page = if (agent == null) "Agent not found" else
                "<html><body><main><div class=\"s_page_own s_wrap\">" +
                    listOf("Faction", "Last activity").mapIndexed { i, label ->
                        val value = agent.getOrElse(i + 1) { "" }
                        "<p>$label: " + (if (value == "") "" else "<span>$value</span>") + "</p>"
                    }.joinToString("") + "</div></main></body></html>"
            val bytes = page.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
