package ir.welsavex.plus

import app.AppSettings

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppSettings.prefs(app)

    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun launchedWithStoredSettingsStartsTheService() {
        prefs.edit().putString("baseUrl", "http://127.0.0.1:8080").putString("token", "tok").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(NotifyService::class.java.name, startedService())
    }

    @Test fun saveStoresTheSettingsAndStartsTheServiceOnlyWhenReady() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val save = activity.requireViewById<Button>(R.id.save)
        activity.requireViewById<EditText>(R.id.base_url).setText("http://127.0.0.1:8080")
        save.performClick()
        assertNull(startedService())

        activity.requireViewById<EditText>(R.id.token).setText("tok")
        activity.requireViewById<CheckBox>(R.id.push_enabled).isChecked = false
        save.performClick()
        assertEquals("http://127.0.0.1:8080", prefs.getString("baseUrl", null))
        assertEquals("tok", prefs.getString("token", null))
        assertTrue(prefs.getBoolean("pushDisabled", false))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(NotifyService::class.java.name, startedService())
    }

    @Test fun aTappedNotificationOpensItsUrl() {
        val tap = Intent(app, MainActivity::class.java).putExtra("welsavex_url", "https://example.org/a")
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a", started.dataString)

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("welsavex_url", "https://example.org/b"))
        assertEquals("https://example.org/b", shadowOf(controller.get()).nextStartedActivity.dataString)
    }
}
