package app.veltanor.car

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start, not a test: `mvn -q test -Dtest=Start [-Dautomotive=true]`. Starts
 * stubs/server.py, points the app's server setting at it and opens MainActivity under Robolectric
 * as a user opens the app (as a head unit with the car stand-in when -Dautomotive=true), then prints
 * the text on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A landscape screen, as the app's layouts are drawn for.
@Config(qualifiers = "w1280dp-h720dp-land")
class Start {
    private val automotive = System.getProperty("automotive") == "true"

    @get:Rule(order = 0) val device = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<VeltaNorApp>()
            if (automotive) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        }
    }
    @get:Rule(order = 1) val server = UseServer()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun open() {
        // Let the first sync against the server finish.
        rule.await(20_000) { !rule.activity.vm.syncing && rule.activity.vm.online != null }
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println((if (automotive) "Head unit" else "Phone") + " screen, against ${TestServer.url}:")
        texts.forEach { println("  $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/start.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.path}")
    }
}
