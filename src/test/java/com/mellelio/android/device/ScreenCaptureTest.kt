/*
 * Checks that two overlapping MediaProjection consents keep capture active until the system stops
 * the later session. consent() builds a result Intent carrying a Binder whose local interface is a
 * proxy IMediaProjection. The proxy records each callback passed to start and calls that
 * callback's onStop when stop is invoked. The test gives both MainActivity launches a granted
 * result, idles the main looper, then fires onStop on the last registered callback and expects
 * isProjecting to turn false.
 */
package com.mellelio.android.device

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import com.mellelio.android.App
import com.mellelio.android.MainActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()

    /** A granted consent result; its projection reports onStop once stopped, as the system does. */
    private fun consent(): Intent {
        var own: IMediaProjectionCallback? = null
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) { "start" -> own = (args[0] as IMediaProjectionCallback).also { callbacks += it }; "stop" -> own?.onStop() }
            // Methods that return a primitive boolean cannot take null from a proxy, so they
            // answer false; every other method returns null.
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IMediaProjection
        // attachInterface makes queryLocalInterface return the proxy itself, so calls on the token
        // go straight to it without IPC.
        val token = Binder().apply { attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR) }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    @Test fun aSecondGrantKeepsItsSessionUntilTheSystemStopsIt() {
        // Two launches both ask before either answer comes back.
        val asks = List(2) { shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()) }
        for (a in asks) a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(App.instance.capture.isProjecting)
        callbacks.last().onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(App.instance.capture.isProjecting)
    }
}
