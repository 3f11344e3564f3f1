/*
 * Builds the launcher activity found through an intent query, then polls the main looper for up to
 * 30 seconds. The first started activity is printed, and if it is ShowAdPage, that page is built
 * and printed too. If no activity starts but the start screen shows any nonempty visible text,
 * that screen is printed instead. show prints the visible texts plus each WebView's loaded URL and
 * GameBridge interface.
 */
package run

import android.app.Activity
import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.AppPrefs
import android.content.Intent
import android.os.Looper
import android.view.*
import android.webkit.WebView
import android.widget.TextView
import com.cocos.game.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: starts the app as Android does (App, then the launcher activity) and prints what each
 * screen shows. The game's address is the system property game.url (README: "Run the app").
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Without the property, the saved value is left as it is.
        System.getProperty("game.url")?.let { AppPrefs.prefs.putString("SP_GAME_URL", it) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The class name comes from the manifest query, so the intent carries what a launcher
        // would send.
        launcher.setClassName(app, app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        val start = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        show(start)
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                println("started: ${next.component?.className ?: next.action} ${next.dataString ?: next.getStringExtra("url")}")
                if (next.component?.className == ShowAdPage::class.java.name) {
                    // An extra 300 ms of looper time gives the start screen the chance to finish
                    // before its state is printed.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                    println("start screen finishing: ${start.isFinishing}")
                    show(Robolectric.buildActivity(ShowAdPage::class.java, next).setup().get())
                }
                return
            }
            // Any visible nonempty TextView on the start screen ends the wait, and that screen is
            // printed.
            if (views(start.window.decorView).any { it is TextView && it.text.isNotEmpty() }) return show(start)
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity) {
        val views = views(activity.window.decorView)
        println("== screen: ${activity.javaClass.simpleName}")
        println("   texts: ${views.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }}")
        views.filterIsInstance<WebView>().map { shadowOf(it) }.forEach {
            println("   WebView loaded: ${it.lastLoadedUrl}, JavaScript interface GameBridge: ${it.getJavascriptInterface("GameBridge")?.javaClass?.name}")
        }
    }

    /**
     * Walks the tree depth first; a view that isn't shown cuts off its whole subtree.
     */
    private fun views(view: View): List<View> = if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
