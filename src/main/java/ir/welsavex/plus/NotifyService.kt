package ir.welsavex.plus

import app.AppSettings
import cache.LruMap
import compat.ForegroundServiceCompat
import remote.UnauthorizedException

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Background notifier. A foreground service that keeps one authenticated
 * Server-Sent Events connection to `/api/v1/stream` and posts a local Android
 * notification when a server push arrives.
 *
 *  - `START_STICKY` lets the system restart it after it is killed (with a
 *    null intent).
 *  - Reconnects with a bounded backoff, and promptly when the network returns.
 *  - Uses the `since` cursor from `/notifications` on reconnect so an offline
 *    gap still delivers what was missed.
 *
 * [running] and [activeConnection] are `@Volatile` because they are written
 * from the background thread but read from the main thread in onDestroy
 * (which disconnects the in-flight connection).
 */
class NotifyService : Service() {

    @Volatile var running = false
    @Volatile var activeConnection: HttpURLConnection? = null
    var failures = 0
    /** Dedup cache: notification id → `createdAt`. */
    val seenIds = LruMap<String, String>(64, 0.75f, false, 1)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        val notif = NotificationCompat.Builder(this, "welsavex_service")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF3267D1.toInt())
            .setContentTitle(getString(R.string.notify_running_title))
            .setContentText(getString(R.string.notify_running_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true).setShowWhen(false)
            .setContentIntent(buildPendingIntent(7001, null))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceCompat.startForeground(this, notif)
        } else {
            startForeground(7001, notif)
        }
        // Re-establish the stream promptly when the network comes back.
        try {
            getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) { /* ignore */ }
    }

    override fun onDestroy() {
        // Clear the flag before disconnecting, so the loop exits after the broken read instead of
        // reconnecting.
        running = false
        activeConnection?.disconnect()
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) { /* ignore */ }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted us after a kill; intent
        // extras are not used.
        if (!AppSettings.isReady(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start while the loop is alive must not spawn a second stream thread.
        if (!running) {
            running = true
            val t = Thread({ postLoop() }, "exampleapp-notify")
            // A daemon thread does not keep the process alive by itself.
            t.isDaemon = true
            t.start()
        }
        return START_STICKY
    }

    /** (Re)connects to the stream with bounded backoff and surfaces notifications. */
    private fun postLoop() {
        while (running) {
            val prefs = AppSettings.prefs(this)
            // Settings are re-read on every pass, so a logout or opt-out takes effect at the next
            // reconnect.
            if (prefs.getBoolean("pushDisabled", false)) { stopSelf(); return }
            val baseUrl = prefs.getString("baseUrl", "")?.removeSuffix("/") ?: ""
            val token = prefs.getString("token", "") ?: ""
            if (baseUrl.isEmpty() || token.isEmpty()) { stopSelf(); return }
            try {
                streamEvents(baseUrl, token)
                // Clean reconnect after a long-lived read is not a real failure.
                failures = 0
            } catch (e: UnauthorizedException) {
                // The stream rejected the token; stop until the service is
                // started again.
                stopSelf(); return
            } catch (_: Exception) {
                failures += 1
            }
            // Bounded backoff: 5s after a quick drop, then up to 30s for
            // repeat disconnects.
            val wait = if (failures == 0) 5 else minOf(30, 5 * failures)
            // With failures at 1 the wait is 5 s, at 3 it is 15 s, and at 6 or more it is 30 s. A
            // clean stream end also waits 5 s.
            Thread.sleep(wait * 1000L)
        }
    }

    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!running) return
            failures = 0
            // Disconnecting breaks the blocking read. The loop then counts one failure and retries
            // after 5 s.
            activeConnection?.disconnect()
        }
    }

    /** Rejects 401 and other non-200 replies, then parses the whole body as JSON. */
    fun readJsonResponse(conn: HttpURLConnection): JSONObject {
        if (conn.responseCode == 401) throw UnauthorizedException()
        // Callers get IllegalStateException for any status other than 401 or 200. In the hello
        // handler it ends the stream, and the next connection retries.
        if (conn.responseCode != 200) throw IllegalStateException("notifications ${conn.responseCode}")
        val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
        return JSONObject(text)
    }

    /** Pulls only new notifications since the persisted cursor and notifies each. */
    fun fetchNotifications(baseUrl: String, token: String) {
        val prefs = AppSettings.prefs(this)
        val since = prefs.getString("since", null)
        if (since == null) {
            // Prime the cursor on first run; never spam historical rows.
            val conn = openConnection("$baseUrl/api/v1/notifications", token, "application/json")
            try {
                val json = readJsonResponse(conn)
                val now = json.optString("now")
                // An empty `now` stores null, so the next hello primes again rather than fetching.
                prefs.edit().putString("since", now.ifEmpty { null }).apply()
            } finally {
                conn.disconnect()
            }
            return
        }
        // The cursor is percent-encoded so that characters such as '+' or ':' survive as a query
        // value.
        val enc = URLEncoder.encode(since, "UTF-8")
        val conn = openConnection("$baseUrl/api/v1/notifications?since=$enc", token, "application/json")
        try {
            val json = readJsonResponse(conn)
            val arr = json.optJSONArray("notifications")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i)
                    showNotification(n.optString("id"), n.optString("createdAt"),
                        n.optString("title"), n.optString("body"), n.optString("url"))
                }
            }
            val now = json.optString("now")
            // Rows are shown before the cursor is saved. If the process dies in between, they are
            // fetched again on a later run.
            if (now.isNotEmpty()) prefs.edit().putString("since", now).apply()
        } finally {
            conn.disconnect()
        }
    }

    /** Connects an authenticated SSE stream and dispatches each `data` message. */
    fun streamEvents(baseUrl: String, token: String) {
        val conn = openConnection("$baseUrl/api/v1/stream", token, "text/event-stream")
        activeConnection = conn
        try {
            // Reading responseCode sends the request and blocks until headers arrive, within
            // connectTimeout and readTimeout.
            if (conn.responseCode == 401) throw UnauthorizedException()
            if (conn.responseCode != 200) throw IllegalStateException("stream ${conn.responseCode}")
            val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            reader.use {
                val dataBuf = StringBuilder()
                while (running) {
                    // A null line means the server closed the stream. That is a normal return,
                    // which resets the backoff.
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) {
                        if (dataBuf.isNotEmpty()) {
                            handleMessage(dataBuf.toString(), baseUrl, token)
                        }
                        // Several data lines in one event are trimmed and joined with no
                        // separator.
                        dataBuf.setLength(0)
                        continue
                    }
                    if (line.startsWith("data:")) {
                        dataBuf.append(line.substring(5).trim())
                    }
                    // Other lines (event:, id:, comments) are ignored.
                }
            }
        } finally {
            // Cleared before disconnecting, so onDestroy and the network callback never act on a
            // finished connection.
            activeConnection = null
            conn.disconnect()
        }
    }

    fun handleMessage(json: String, baseUrl: String, token: String) {
        // A message that is not valid JSON is dropped without ending the stream.
        val msg = try { JSONObject(json) } catch (_: Exception) { return }
        when (msg.optString("type")) {
            "hello" -> {
                // Fresh connection: reset backoff and pull anything missed.
                failures = 0
                // A failure ends the stream and reaches postLoop: a 401 stops the service, and any
                // other failure reconnects before a live push can move the cursor.
                fetchNotifications(baseUrl, token)
            }
            "notify" -> {
                showNotification(msg.optString("id"), msg.optString("at"),
                    msg.optString("title"), msg.optString("body"), msg.optString("url"))
                // Keep the `since` cursor advancing so a later reconnect's
                // catch-up does not re-fetch and re-notify an event we just got
                // live. The dedup map alone is insufficient (it is not
                // persisted), so advance the cursor to this row's `at`.
                msg.optString("at").takeIf { it.isNotEmpty() }?.let {
                    AppSettings.prefs(this).edit().putString("since", it).apply()
                }
            }
            // Other message types are ignored.
        }
    }

    /** Opens a connection with bearer auth, timeouts and the stored or default User-Agent. */
    fun openConnection(url: String, token: String, accept: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        // A stream that stays silent longer than 70 s throws from readLine. That counts as a
        // failure and triggers a reconnect.
        conn.readTimeout = 70_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", accept)
        val ua = AppSettings.prefs(this).getString("ua", null)
        conn.setRequestProperty("User-Agent", ua ?: "Exampleapp/1 (android)")
        return conn
    }

    fun buildPendingIntent(requestCode: Int, url: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // An existing MainActivity is reused and receives this intent instead of a new
            // instance being stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (!url.isNullOrEmpty()) {
                putExtra("welsavex_url", url)
            }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same request code.
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, requestCode, intent, flags)
    }

    fun showNotification(id: String, createdAt: String, title: String, body: String, url: String) {
        // A message with an empty title is dropped before dedup, so it is never recorded as seen.
        if (title.isEmpty()) return
        if (id.isNotEmpty()) {
            // Dedup against a server row we may also re-read on reconnect.
            val prev = seenIds[id]
            // Live pushes pass `at` and catch-up passes `createdAt`. A row is skipped only when
            // those strings match exactly, and a changed value notifies again.
            if (prev == createdAt) return
            seenIds[id] = createdAt
        }
        val nm = NotificationManagerCompat.from(this)
        // Gate on the actual OS state (catches a permission revoked while the
        // service is running).
        if (!nm.areNotificationsEnabled()) return
        // The same id always maps to the same notification id, so a repeat replaces the earlier
        // one. It doubles as the request code, giving each notification its own intent.
        val nid = if (id.isNotEmpty()) id.hashCode() else (url.ifEmpty { title }).hashCode()
        val notif = NotificationCompat.Builder(this, "welsavex_alerts")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF3267D1.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(buildPendingIntent(nid, url))
            .build()
        try {
            nm.notify(nid, notif)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS denied — treat as not delivered.
        }
    }
}
