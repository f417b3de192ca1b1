package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundServiceCompat {
    /** Android 14 and later need the foreground service type that the manifest declares (`dataSync`). */
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(7001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
