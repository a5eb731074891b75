// Stand-in for the maker's backend (https://app.backend.example): a small HTTPS server on
// 127.0.0.1:443 that answers the app's more-apps and local-interstitial requests from a data file
// of apps and serves the images that the file names. The JVM that runs the app resolves
// app.backend.example to 127.0.0.1 (jdk.net.hosts.file) and trusts the server's certificate
// (javax.net.ssl.trustStore, the key store that the build makes); see pom.xml.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    private const val HOST = "https://app.backend.example/"

    /**
     * Serves [dataFile] from now on, and starts the server unless this JVM runs it already: each
     * Robolectric sandbox loads this class anew, so the guard is a system property.
     */
    fun start(dataFile: String = "stubs/backend/apps.json") {
        System.setProperty("backend.data", dataFile)
        if (System.getProperty("backend.started") != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty("backend.started", "true")
    }

    private fun answer(exchange: HttpExchange) {
        val dataFile = File(System.getProperty("backend.data"))
        val list = JSONArray(dataFile.readText())
        val apps = (0 until list.length()).map { list.getJSONObject(it) }
        val query = exchange.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val path = exchange.requestURI.path
        val reply: JSONObject? = when {
            path == "/NewApps.php" -> JSONObject().put("detail", JSONArray(apps.filter { it.getString("package") != query["pn"] }.map {
                JSONObject().put("app_package", it.getString("package")).put("app_name", it.getString("name"))
                    .put("app_desc", it.getString("description")).put("app_icon", HOST + it.getString("icon"))
            }))
            path == "/" && query["p"] == "api_get_interstitial" -> {
                val app = apps.firstOrNull { it.getString("package") != query["pkg"] && it.has("interstitial") }
                if (app == null) JSONObject().put("status", false)
                else JSONObject().put("status", true).put("img_url", HOST + app.getString("interstitial"))
                    .put("package_name", app.getString("package"))
            }
            else -> null
        }
        val (type, body) = if (reply != null) "application/json" to reply.toString().toByteArray() else {
            val image = apps.flatMap { listOf(it.getString("icon"), it.optString("interstitial")) }
                .firstOrNull { it.isNotEmpty() && path == "/$it" } ?: return exchange.sendResponseHeaders(404, -1)
            "image/png" to File(dataFile.parentFile, image).readBytes()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
