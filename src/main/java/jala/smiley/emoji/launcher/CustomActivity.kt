/*
 * Hosts a CustomUI built from saved state in onCreate, releases it in onDestroy, and lets back
 * close the activity only when canGoBack returns true.
 */
package jala.smiley.emoji.launcher

import android.app.Activity
import android.os.Bundle
import io.theme.launcher.CustomUI

class CustomActivity : Activity() {
    private lateinit var ui: CustomUI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = CustomUI(this, savedInstanceState)
    }

    override fun onDestroy() {
        ui.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (ui.canGoBack())
            super.onBackPressed()
    }


}
