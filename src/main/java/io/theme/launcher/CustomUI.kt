package io.theme.launcher

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors

internal class CustomUI(private val activity: Activity, savedInstanceState: Bundle?) {
    private val loader = Executors.newSingleThreadExecutor()
    // UiHelper.init's answer: the rating prompt is due on the next Back.
    private var rateDue: Boolean

    init {
        activity.setContentView(R.layout.main)
        rateDue = UiHelper.init(activity)
        activity.findViewById<Button>(R.id.apply).setOnClickListener { UiHelper.apply(activity, this) }
        load()
    }

    // Asks the config server which launcher this theme belongs to; on any failure nothing is stored.
    fun load() {
        loader.execute {
            try {
                val config = JSONObject(URL(activity.getString(R.string.config_url) + BuildConfig.AP).readText())
                val pack = config.getString("package")
                UiHelper.MAIN_C = config.getString("class")
                UiHelper.MAIN_P = pack
            } catch (ignored: Exception) {
            }
        }
    }

    fun destroy() {
        loader.shutdownNow()
    }

    fun canGoBack(): Boolean {
        if (!rateDue)
            return true
        rateDue = false
        UiHelper.showAlert(activity)
        return false
    }
}
