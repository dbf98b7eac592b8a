// Stand-in for the game's server (not rebuilt): its tell-me-domain API and /payment/dmm_games/finished, on this machine.
package gameserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class GameServer(port: Int, reviewVersion: String?, vararg deprecatedVersions: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val finishedPaymentIds = HashSet<String>()

    init {
        val review = "http://127.0.0.1:$port/review"
        server.createContext("/tell_me_domain") {
            val version = param(it.requestURI.rawQuery, "version")
            answer(it, """{"deprecated":${version in deprecatedVersions},"review":${version == reviewVersion},""" +
                """"switcher":{"game_url":"$review/game","api_server_url":"$review"}}""")
        }
        // Under the built-in and the review API server
        for (apiServer in listOf("", "/review")) server.createContext("$apiServer/payment/dmm_games/finished") {
            answer(it, if (finishedPaymentIds.add(param(String(it.requestBody.readBytes()), "paymentId"))) """{"response_code":"OK"}"""
                else """{"response_code":"NG","error_info":{"type":"already_received"}}""")
        }
        server.start()
    }

    private fun param(form: String, name: String) =
        URLDecoder.decode(Regex("(^|&)$name=([^&]*)").find(form)!!.groupValues[2], "UTF-8")

    private fun answer(exchange: HttpExchange, json: String) {
        exchange.sendResponseHeaders(200, json.length.toLong())
        exchange.responseBody.use { it.write(json.toByteArray()) }
    }

    override fun close() = server.stop(0)
}
