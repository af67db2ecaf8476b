/*
 * Wires this screen's more, share and policy buttons, decides when to ask for a rating, and starts
 * an external activity named by MAIN_P and MAIN_C. Rating timing lives in one private preferences
 * file: apply stamps ATime after a successful start, showAlert stamps VIEWTIME, and rateFromPopup
 * stamps RTime and bumps RCount. init reads all four values, so its result only turns true again
 * after a new successful apply. MAIN_P and MAIN_C must be filled before apply can start anything;
 * otherwise apply only shows dialogs.
 */
package io.theme.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu

internal object UiHelper {
    /**
     * Package of the activity apply starts; null or blank makes apply show an error dialog
     * instead.
     */
    internal var MAIN_P: String? = ""
    /**
     * Class inside MAIN_P; if it is null, the !! in apply throws inside the try, and the generic
     * error dialog is shown.
     */
    internal var MAIN_C: String? = ""
    @Suppress("DEPRECATION")
    internal fun init(activity: Activity): Boolean {
        // Each button gets its listener on every call, replacing any earlier one.
        activity.findViewById<ImageButton>(R.id.more).setOnClickListener { showMenu(activity, it) }
        activity.findViewById<ImageButton>(R.id.share).setOnClickListener { share(activity) }
        activity.findViewById<ImageButton>(R.id.policy).setOnClickListener { policy(activity) }
        var res = false
        val prefs = activity.getSharedPreferences(PName, Context.MODE_PRIVATE)
        val applied = prefs.getLong(ATime, 0L)
        val rated = prefs.getLong(RTime, 0L)
        val viewed = prefs.getLong(VIEWTIME, 0L)
        val rates = prefs.getInt(RCount, 0)
        // Only a successful apply made since the prompt was last shown can make this return true;
        // with all values unset, 0 > 0 fails.
        if (applied > viewed) {
            // After more than three rating taps the wait grows by five hours per tap, e.g. rates = 4
            // gives 4 * 5 * 3600000 = 72000000 ms (20 hours); otherwise it is 15 minutes. With no
            // rating stored, rated is 0 and this gap passes.
            val diff = if (rates > 3) {
                rates * 5 * 3600000L//hours
            }else 900000L
            // 300000 ms is five minutes since the prompt was last shown.
            if (System.currentTimeMillis() - rated > diff && System.currentTimeMillis() - viewed > 300000L)
                res = true
        }
        return res
    }


    private const val PName = "Pref_jala.smiley.emoji.launcher"
    private const val ATime = "ATime"
    private const val RTime = "RTime"
    private const val VIEWTIME = "VIEWTIME"
    private const val RCount = "RCount"

    internal fun showAlert(activity: Activity) {
        // VIEWTIME is written before the dialog appears, so init returns false until apply
        // succeeds again.
        activity.getSharedPreferences(PName, Context.MODE_PRIVATE).edit().putLong(VIEWTIME, System.currentTimeMillis()).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate)
            .setMessage(R.string.mesg)
            .setPositiveButton(R.string.btn_) { _, _ -> rateFromPopup(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    fun rateFromPopup(ac:Activity){
        val prefs = ac.getSharedPreferences(PName, Context.MODE_PRIVATE)
        // RTime and RCount feed the wait that init computes, so each tap lengthens it once RCount
        // passes three.
        prefs.edit().putLong(RTime, System.currentTimeMillis()).putInt(RCount, prefs.getInt(RCount, 0) + 1).apply()
        toUrl(ac, ac.packageName)
    }

    internal fun apply(activity: Activity, ui: CustomUI) {
        if (MAIN_P.isNullOrBlank()) {
            // Retry through ui.load() is offered only when checkInternet returns false.
            if (checkInternet(activity)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.no_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.retyr) { _, _ -> ui.load() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show()
            }
        } else {
            val app = MAIN_P!!
            if (isInstalled(activity, app)) {
                try {
                    val launcher = Intent(Intent.ACTION_VIEW)
                    // NEW_TASK lets the target activity open in its own task.
                    launcher.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    launcher.setClassName(app, MAIN_C!!)
                    // The extra tells the started activity which package launched it.
                    launcher.putExtra("package", activity.packageName)
                    activity.startActivity(launcher)
                    // Stamped only after startActivity returns without throwing, so a failed start
                    // does not count as applied.
                    activity.getSharedPreferences(PName, Context.MODE_PRIVATE).edit().putLong(ATime, System.currentTimeMillis()).apply()
                } catch (ignored: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()
                }
            } else {
                // Offers the store page for MAIN_P when that package is absent.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.no_launhcer)
                    .setMessage(R.string.no_l)
                    .setPositiveButton(R.string.yes) { _, _ -> toUrl(activity, app) }
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show()
            }
        }
    }

    /**
     * True only when an active network exists and reports connected; no network gives false.
     */
    @Suppress("DEPRECATION")
    internal fun checkInternet(activity: Activity): Boolean =
        (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    internal fun isInstalled(activity: Activity, app: String): Boolean {
        // getPackageInfo throws NameNotFoundException for packages that are not installed, which
        // becomes false.
        return try {
            activity.packageManager.getPackageInfo(app, 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    internal fun toUrl(activity: Activity, pack: String) {
        try {
            // Tries the store app's market: link first.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$pack")
                )
            )
        } catch (ignored: Exception) {
            // The web store page is tried only when the first start throws, and anything it throws
            // is not caught here.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pack")
                )
            )

        }

    }

    @SuppressLint("RestrictedApi")
    fun showMenu(activity: Activity, v: View) {
        val popup = PopupMenu(activity, v)
        // Item ids 1 and 2 are the ones the listener below matches.
        popup.menu.add(1, 1, 1, R.string.menu_rate)
        popup.menu.add(1, 2, 1, R.string.menu_delete)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> rate(activity)
                2 -> delete(activity)
            }
            // Returning true marks every click as handled, including ids not matched above.
            true
        }
        popup.show()
    }

    fun rate(activity: Activity) {
        toUrl(activity, activity.packageName)
    }

    fun share(activity: Activity) {
        try {
            // The share text resource is formatted with this app's package name.
            val shareTx = activity.resources.getString(R.string.share, activity.packageName)
            val sendIntent: Intent = Intent().setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareTx)
            activity.startActivity(Intent.createChooser(sendIntent, "Share using..."))
        } catch (ignored: Exception) {
        }
    }

    /**
     * ACTION_DELETE with a package: URI asks the system to uninstall this app; failures are
     * ignored.
     */
    fun delete(activity: Activity) {
        try {
            activity.startActivity(Intent(
                Intent.ACTION_DELETE,
                Uri.parse("package:${activity.packageName}")
            )                )
        } catch (ignored: Exception) {
        }
    }
    /**
     * Opens a fixed web page; any failure to start it is ignored.
     */
    fun policy(activity: Activity) {
        try {
            activity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://privacy.example/policy")
            )                )
        } catch (ignored: Exception) {
        }
    }
}
