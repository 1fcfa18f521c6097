// Stand-in for the app's backend, which can't be reached from here: a small working server on a
// loopback port (JDK HttpServer) with only the endpoints the app calls. Requests need a known Bearer
// token; everything received is kept and can be read back. A run or test can make it answer with a
// chosen status or hand out a refreshed token, to drive the retry, dead-letter and renewal paths.
// Started by the command in the README.
package com.zaldarel.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(port: Int = 0) : AutoCloseable {
  /** One request as received: [user] is null when its token was not known. */
  data class Received(val method: String, val path: String, val token: String?, val user: Long?, val body: String)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val tokens = ConcurrentHashMap<String, Long>()
  private val bleKeys = ConcurrentHashMap<Long, String>()
  private val caregivers = ConcurrentHashMap<Long, MutableList<String>>()
  private val watchEvents = ConcurrentHashMap<Long, ConcurrentLinkedQueue<JSONObject>>()
  private val forcedStatus = ConcurrentLinkedQueue<Int>()
  @Volatile private var refreshedToken: String? = null

  val received = CopyOnWriteArrayList<Received>()
  /** Walks by clientId; each POST adds its points, the final one sets endedAt. */
  val walks = ConcurrentHashMap<String, JSONObject>()
  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

  init {
    server.createContext("/api/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  fun addUser(token: String, userId: Long) { tokens[token] = userId }

  fun addCaregiver(userId: Long, name: String) { caregivers.getOrPut(userId) { CopyOnWriteArrayList() }.add(name) }

  /** Queues an event for the user's watch; GET /me/watch/state hands the queue out. */
  fun queueWatchEvent(userId: Long, event: JSONObject) {
    watchEvents.getOrPut(userId) { ConcurrentLinkedQueue() }.add(event)
  }

  /** The next requests are answered with these statuses, one each, whatever they are. */
  fun answerNext(vararg statuses: Int) { statuses.forEach { forcedStatus.add(it) } }

  /** The next 2xx answer carries X-Refreshed-Token: [token], which then stands for the same user. */
  fun refreshTokenTo(token: String) { refreshedToken = token }

  fun receivedAt(path: String) = received.filter { it.path == path }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix("/api")
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val user = token?.let { tokens[it] }
    received.add(Received(exchange.requestMethod, path, token, user, body))
    forcedStatus.poll()?.let { return reply(exchange, it, JSONObject().put("error", "status $it")) }
    if (user == null) return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
    val route = "${exchange.requestMethod} $path"
    val answer: JSONObject = try {
      when (route) {
        "POST /me/walks" -> storeWalk(JSONObject(body))
        "POST /me/sleep-sound/minutes" -> JSONObject().put("stored", JSONObject(body).getJSONArray("minutes").length())
        "POST /me/device-health", "POST /me/watch/icon-click", "POST /me/watch/alarm-response",
        "POST /me/watch/disarm", "POST /me/watch/health/heart-rate", "POST /me/watch/health/daily",
        "POST /me/watch/health/activity-state" -> JSONObject().put("ok", true).also { JSONObject(body) }
        "POST /me/watch/sos" -> JSONObject().put("alerted", caregivers[user]?.size ?: 0).also { JSONObject(body) }
        "GET /me/watch/state" -> JSONObject().put("events", JSONArray().apply {
          val queue = watchEvents[user]
          while (true) put(queue?.poll() ?: break)
        })
        "GET /me/watch/ble-identity" -> JSONObject().put("user_id", user).put("key", bleKeys.getOrPut(user) { newKey() })
        else -> return reply(exchange, 404, JSONObject().put("error", "no route $route"))
      }
    } catch (e: Exception) {
      return reply(exchange, 400, JSONObject().put("error", e.message))
    }
    refreshedToken?.let { fresh ->
      refreshedToken = null
      tokens[fresh] = user
      exchange.responseHeaders.add("X-Refreshed-Token", fresh)
    }
    reply(exchange, 200, answer)
  }

  private fun storeWalk(payload: JSONObject): JSONObject {
    val id = payload.getString("clientId")
    val walk = walks.compute(id) { _, old ->
      val merged = old ?: JSONObject().put("clientId", id).put("points", JSONArray())
      merged.put("startedAt", payload.getLong("startedAt"))
        .put("distanceMeters", payload.getDouble("distanceMeters"))
        .put("triggerSource", payload.getString("triggerSource"))
      if (!payload.isNull("endedAt")) merged.put("endedAt", payload.getLong("endedAt"))
      val points = payload.getJSONArray("points")
      for (i in 0 until points.length()) merged.getJSONArray("points").put(points.getJSONObject(i))
      merged
    }!!
    return JSONObject().put("clientId", id).put("points", walk.getJSONArray("points").length())
  }

  private fun newKey(): String =
    ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

  private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Serves on the given port (default 8787) with one user per `token=userId` argument. */
    @JvmStatic fun main(args: Array<String>) {
      val port = args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 8787
      val backend = BackendStandIn(port)
      args.filter { '=' in it }.forEach { arg ->
        val (token, user) = arg.split('=', limit = 2)
        backend.addUser(token, user.toLong())
      }
      println("backend stand-in at ${backend.baseUrl} (start the app with -Dzaldarel.apiBase=${backend.baseUrl})")
    }
  }
}
