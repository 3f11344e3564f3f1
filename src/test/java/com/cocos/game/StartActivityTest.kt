package com.cocos.game

import android.content.Intent
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun launcherActivityStartsThroughAppAndShowsStartLayout() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        assertEquals(StartActivity::class.java.name, info.name)

        val activity = Robolectric.buildActivity(StartActivity::class.java, launcher.setClassName(app, info.name)).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.root))
    }
}
