package org.allelor.app

import android.app.Activity
import org.allelor.app.data.RepositoryJobsTest.Companion.stopApp
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as a phone would: the manifest's Application, then the LAUNCHER activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun tearDown() = stopApp()

    @Test fun startsTheAppAndItsLauncherActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is NotifyZenApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        assertFalse(activity.isFinishing)
    }
}
