package com.dalvinor.flutter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun unknownMethodsAreNotImplemented() {
        val dart = DartSide()
        assertTrue(dart.app("noSuchMethod").notImplemented)
        assertTrue(dart.call(MainActivity.UPDATE_CHANNEL, "noSuchMethod").notImplemented)
        assertEquals(false, dart.call(MainActivity.UPDATE_CHANNEL, "downloadAndInstallApk", mapOf("url" to " ")).value)
    }
}
