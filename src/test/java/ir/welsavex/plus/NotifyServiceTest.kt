package ir.welsavex.plus

import app.AppSettings

import android.app.Notification
import android.app.NotificationManager
import android.app.Service

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppSettings.prefs(app)
    private val server = MockWebServer()
    private var service: NotifyService? = null

    @After fun stop() {
        service?.onDestroy()
        server.shutdown()
    }

    private fun ready(since: String? = null) {
        server.start()
        prefs.edit().putString("baseUrl", "http://127.0.0.1:${server.port}/").putString("token", "tok")
            .putString("since", since).commit()
    }

    private fun stream(vararg messages: String) = MockResponse().setBody(messages.joinToString("") { "data: $it\n\n" })

    private fun create() = Robolectric.buildService(NotifyService::class.java).create().get().also { service = it }

    private fun start() = create().also { it.onStartCommand(null, 0, 1) }

    /** The pushed notifications, without the ongoing "running" one. */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "welsavex_alerts" }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun startsInTheForegroundAndRunsOnlyWhenReady() {
        val service = create()
        val running = shadowOf(service).lastForegroundNotification
        assertEquals(7001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("welsavex_service", running.channelId)

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        ready()
        server.enqueue(stream())
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    }

    @Test fun livePushPostsOnceOpensMainActivityAndAdvancesTheCursor() {
        ready(since = "2026-12-16T09:00:00.000Z")
        val hi = """{"type":"notify","id":"7","at":"2026-12-16T10:00:00.000Z","title":"Hi","body":"There","url":"https://example.org/7"}"""
        server.enqueue(stream(hi, hi.replace("There", "Again"), "not json",
            """{"type":"notify","id":"8","at":"2026-12-16T10:01:00.000Z","title":"","body":"untitled"}""",
            """{"type":"notify","id":"9","at":"2026-12-16T10:02:00.000Z","title":"Last","body":"","url":""}"""))
        start()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/stream", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))

        await { posted().any { it.extras.getString(Notification.EXTRA_TITLE) == "Last" } }
        assertEquals(2, posted().size)
        val shown = posted().single { it.extras.getString(Notification.EXTRA_TITLE) == "Hi" }
        assertEquals("There", shown.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://example.org/7", tap.getStringExtra("welsavex_url"))
        assertEquals("2026-12-16T10:02:00.000Z", prefs.getString("since", null))
    }

    @Test fun helloPrimesTheCursorOnAFirstRunThenCatchesUpSinceIt() {
        ready()
        server.enqueue(stream("""{"type":"hello"}"""))
        server.enqueue(MockResponse().setBody(
            """{"now":"2026-12-16T10:00:00+00:00","notifications":[{"id":"1","createdAt":"2026-12-01","title":"Old"}]}"""))
        start()
        server.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("/api/v1/notifications", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        await { prefs.getString("since", null) == "2026-12-16T10:00:00+00:00" }
        assertTrue(posted().isEmpty())

        service!!.onDestroy()
        // A failed catch-up ends the stream before a live push can move the cursor.
        server.enqueue(stream("""{"type":"hello"}""", """{"type":"notify","id":"3","at":"2026-12-16T12:00:00.000Z","title":"C"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(stream("""{"type":"hello"}"""))
        server.enqueue(MockResponse().setBody("""{"now":"2026-12-16T11:00:00.000Z","notifications":[
            {"id":"1","createdAt":"2026-12-16T10:10:00.000Z","title":"A","body":"a","url":""},
            {"id":"2","createdAt":"2026-12-16T10:20:00.000Z","title":"B","body":"b","url":""}]}"""))
        start()
        repeat(3) { server.takeRequest(10, TimeUnit.SECONDS) }
        val fetch = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/notifications?since=2026-12-16T10%3A00%3A00%2B00%3A00", fetch.path)
        await { prefs.getString("since", null) == "2026-12-16T11:00:00.000Z" }
        assertEquals(setOf("A", "B"), posted().map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
    }

    @Test fun unauthorizedStopsTheService() {
        ready(since = "2026-12-16T10:00:00.000Z")
        server.enqueue(MockResponse().setResponseCode(401))
        val first = start()
        await { shadowOf(first).isStoppedBySelf }

        // A 401 from the catch-up fetch after hello stops it too.
        server.enqueue(stream("""{"type":"hello"}"""))
        server.enqueue(MockResponse().setResponseCode(401))
        val second = start()
        await { shadowOf(second).isStoppedBySelf }
    }
}
