package ir.welsavex.plus

import app.AppSettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.core.content.ContextCompat

/** The launcher: edits the settings that NotifyService reads, starts it, and opens a tapped notification's url. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = AppSettings.prefs(this)
        val baseUrl = findViewById<EditText>(R.id.base_url)!!
        val token = findViewById<EditText>(R.id.token)!!
        val push = findViewById<CheckBox>(R.id.push_enabled)!!
        baseUrl.setText(prefs.getString("baseUrl", ""))
        token.setText(prefs.getString("token", ""))
        push.isChecked = !prefs.getBoolean("pushDisabled", false)
        findViewById<Button>(R.id.save)!!.setOnClickListener {
            prefs.edit()
                .putString("baseUrl", baseUrl.text.toString().trim())
                .putString("token", token.text.toString().trim())
                .putBoolean("pushDisabled", !push.isChecked)
                .apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            startNotifier()
        }
        startNotifier()
        openUrl(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openUrl(intent)
    }

    private fun startNotifier() {
        if (AppSettings.isReady(this)) {
            ContextCompat.startForegroundService(this, Intent(this, NotifyService::class.java))
        }
    }

    /** Opens the `welsavex_url` extra of a notification tap. */
    private fun openUrl(intent: Intent?) {
        val url = intent?.getStringExtra("welsavex_url") ?: return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
