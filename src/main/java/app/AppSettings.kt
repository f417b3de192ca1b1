package app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import ir.welsavex.plus.R

/** The app's settings (`baseUrl`, `token`, `pushDisabled`, `ua`, `since`) and its notification channels. */
object AppSettings {

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isReady(context: Context): Boolean {
        val prefs = prefs(context)
        return !prefs.getString("baseUrl", "").isNullOrEmpty() && !prefs.getString("token", "").isNullOrEmpty()
    }

    /** Creates the channels that NotifyService posts to. */
    fun init(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("welsavex_service",
            context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("welsavex_alerts",
            context.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH))
    }
}
