package ca.daldalio.tmc

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's start: shows the native field workspace and hands it Back and the end of its life.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var screens: NativeFieldScreens

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screens = NativeFieldScreens(this, NativeFieldApi(ShellHost.baseUrl(this)), {}, {}, {}, {}, {}, {}, {})
        setContentView(screens.view)
        screens.refresh()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!screens.onBack()) finish()
    }

    override fun onDestroy() {
        screens.dispose()
        super.onDestroy()
    }
}
