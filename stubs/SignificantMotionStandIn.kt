/*
 * Arming always succeeds and returns true, whereas the device's sensor manager rejects a sensor
 * that is not one-shot.
 */
package dev.eltator.huaweitriplogger

import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensorManager

/**
 * Stand-in for the device's one-shot trigger sensors (significant motion), which Robolectric's
 * sensor manager lacks: it keeps the listeners that arm a trigger sensor, and [trigger] fires
 * them once, as the device does when the phone starts moving.
 */
@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
class SignificantMotionStandIn : ShadowSensorManager() {
    companion object {
        private val armed = mutableMapOf<TriggerEventListener, Sensor>()

        fun trigger() {
            val fired = synchronized(armed) { armed.toMap().also { armed.clear() } }
            fired.forEach { (listener, sensor) ->
                val event = TriggerEvent::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType)
                    .apply { isAccessible = true }.newInstance(1)
                event.sensor = sensor
                event.timestamp = System.nanoTime()
                listener.onTrigger(event)
            }
        }
    }

    @Implementation
    protected fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor): Boolean {
        synchronized(armed) { armed[listener] = sensor }
        return true
    }

    @Implementation
    protected fun cancelTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor?, disable: Boolean): Boolean =
        synchronized(armed) { armed.remove(listener) != null }
}
