/*
 * Robolectric tests drive CustomActivity through its buttons, menu, dialogs and Back key, and
 * check the intents it starts and the preferences it writes. A local ConfigServer answers the
 * theme-config request that CustomUI.load sends on its background executor, and `loaded()` waits
 * for that answer to land in the static `UiHelper.MAIN_P` and `MAIN_C` fields. Those statics and
 * the server outlive a test, so `reset()` clears them after each one. The activity is created on
 * first use, which also starts the config load, so a test must call `serve()` before it first
 * touches `activity`.
 */
package io.theme.launcher

import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import jala.smiley.emoji.launcher.CustomActivity
import java.util.concurrent.RejectedExecutionException
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.ConfigServer

@RunWith(RobolectricTestRunner::class)
class CustomActivityTest {
    private val app = "jala.smiley.emoji.launcher"
    private val home = "com.example.home"
    private var server: HttpServer? = null
    /**
     * Creating the activity runs CustomUI's init, which starts `load()`. In
     * retriesTheConfigWhenOffline, `installHome()` touches it before `serve()`, so that first load
     * finds no server and stores nothing.
     */
    private val activity by lazy { open().get() }
    private val prefs get() = activity.getSharedPreferences("Pref_$app", Context.MODE_PRIVATE)

    @After
    fun reset() {
        // Stopping the server frees port 8480 for the next test's `start`. Clearing the statics
        // keeps one test's launcher from leaking into the next, since `loaded()` treats "" as not
        // loaded yet.
        server?.stop(0)
        UiHelper.MAIN_P = ""
        UiHelper.MAIN_C = ""
    }

    private fun open() = Robolectric.buildActivity(CustomActivity::class.java).setup()

    private fun serve(id: String = BuildConfig.AP) {
        // The default entry becomes "<AP>=com.example.home/com.example.home.Home", so `GET /<AP>`
        // answers with package com.example.home and class com.example.home.Home.
        server = ConfigServer.start("$id=$home/$home.Home")
    }

    private fun loaded() {
        // This line is here only to force creation, and with it the background load.
        activity
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s, then returns quietly on timeout, leaving the later
        // assertions to fail.
        while (UiHelper.MAIN_P == "" && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * A null message skips the text check. Idling the main looper runs whatever the click posted
     * before the caller asserts.
     */
    private fun answer(message: Int?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (message != null) assertEquals(activity.getString(message), shadowOf(dialog).message)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next recorded intent, or null if none is left;
     * moreMenuRatesAndUninstalls relies on getting them in order.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun installHome() = shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = home })

    @Test
    fun opensTheScreen() {
        for (id in listOf(R.id.more, R.id.share, R.id.policy, R.id.apply)) assertTrue(activity.findViewById<View>(id).isShown)
    }

    private fun applyTheme(installed: Boolean = true) {
        serve()
        // Without the installed package, apply has to fall back to the `no_l` dialog.
        if (installed) installHome()
        loaded()
        click(R.id.apply)
    }

    @Test
    fun appliesTheThemeToItsLauncher() {
        applyTheme()
        val launcher = started()
        assertEquals("$home/$home.Home", launcher.component!!.flattenToString())
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launcher.flags)
        assertEquals(app, launcher.getStringExtra("package"))
        assertTrue(prefs.getLong("ATime", 0) > 0)
    }

    @Test
    fun offersTheStoreWhenTheLauncherIsMissing() {
        applyTheme(false)
        answer(R.string.no_l)
        assertEquals("market://details?id=$home", started().dataString)
    }

    @Test
    fun retriesTheConfigWhenOffline() {
        installHome()
        // A null active network makes the device look offline to the apply click.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(R.id.apply)
        serve()
        answer(R.string.no_internet)
        loaded()
        click(R.id.apply)
        assertEquals(home, started().component!!.packageName)
    }

    @Test
    fun showsTheErrorWhenTheServerDoesNotKnowTheTheme() {
        // The server knows only OTHER_ID, so the request for AP gets a 404, `readText` throws and
        // nothing is stored.
        serve("OTHER_ID")
        click(R.id.apply)
        answer(R.string.no_error)
        assertNull(started())
    }

    @Test
    fun asksOnceForARatingAfterAnApply() {
        applyTheme()
        // Opened after the apply has written `ATime`, this second activity should find the rating
        // prompt due on its first Back.
        val second = open().get()
        second.onBackPressed()
        assertFalse(second.isFinishing)
        answer(null)
        assertEquals("market://details?id=$app", shadowOf(second).nextStartedActivity.dataString)
        assertEquals(1, prefs.getInt("RCount", 0))
        second.onBackPressed()
        assertTrue(second.isFinishing)
    }

    @Test
    fun waitsBeforeTheRatingPromptIsDueAgain() {
        val now = System.currentTimeMillis()
        // Writes the timestamps and count, then asks `init` directly. The three cases are rated 19
        // h ago with count 4 (false), rated 16 min ago with count 3 (true), and viewed 4 min ago
        // (false).
        fun due(rated: Long, viewed: Long, count: Int): Boolean {
            prefs.edit().putLong("ATime", now).putLong("RTime", rated).putLong("VIEWTIME", viewed).putInt("RCount", count).commit()
            return UiHelper.init(activity)
        }
        assertFalse(due(now - 19 * 3600000, 0, 4))
        assertTrue(due(now - 16 * 60000, 0, 3))
        assertFalse(due(0, now - 4 * 60000, 0))
    }

    @Test
    fun moreMenuRatesAndUninstalls() {
        click(R.id.more)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        assertEquals("market://details?id=$app", started().dataString)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        assertEquals(Intent(Intent.ACTION_DELETE, android.net.Uri.parse("package:$app")).toUri(0), started().toUri(0))
    }

    @Test
    fun sharesTheTheme() {
        click(R.id.share)
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app))
    }

    @Test
    fun opensThePrivacyPolicy() {
        click(R.id.policy)
        assertEquals("https://privacy.example/policy", started().dataString)
    }

    @Test
    fun leavingStopsTheLoad() {
        val controller = open()
        // Reads the private `ui` field by reflection so the test can call `load()` after the
        // activity is gone.
        val ui = CustomActivity::class.java.getDeclaredField("ui").run { isAccessible = true; get(controller.get()) } as CustomUI
        controller.destroy()
        // `load()` throws RejectedExecutionException only if destroying the activity shut down
        // CustomUI's executor.
        assertThrows(RejectedExecutionException::class.java) { ui.load() }
    }
}
