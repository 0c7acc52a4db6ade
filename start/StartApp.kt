/*
 * The start: runs the app under Robolectric with both stand-in BPW units advertising, prints the
 * texts on the screen and writes screenshots: target/start-devices.png (the device list), then,
 * after tapping the unit with the sound box, target/start-controller.png (its controller tab).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package appstart

import com.branotra.smartcontrollerapp.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.support.design.widget.TabLayout
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val bench = AppBench()

    @After
    fun stop() = bench.stop()

    @Test
    fun start() {
        bench.phone().standardUnits().launch()
        bench.waitForDeviceList()
        bench.waitFor("both units in the list") { bench.rowOf("Loco") != null && bench.rowOf("Tram") != null }
        bench.pump(500)
        println("== device list ==")
        bench.screenTexts().forEach { println("  $it") }
        bench.screenshot(File("target/start-devices.png"))
        println("screenshot: target/start-devices.png")

        bench.tapRow("Loco")
        val tabs = bench.activity.findViewById<TabLayout>(R.id.tabCtrl)
        bench.waitFor("the controller tab of Loco", 20000) {
            tabs.tabCount == 2 && tabs.getTabAt(1)!!.isSelected && bench.screenTexts().contains("Steam loco C57")
        }
        bench.pump(1000)
        println("== controller tab ==")
        bench.screenTexts().forEach { println("  $it") }
        bench.screenshot(File("target/start-controller.png"))
        println("screenshot: target/start-controller.png")
    }
}
