/*
 * Launches MainActivity under Robolectric with native graphics, checks that the Today tab (امروز)
 * starts selected, and saves a picture of that first screen as a PNG. It then opens the Report tab
 * (گزارش) and presses back, which must return to Today rather than leave the app.
 */
package ir.brilebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    @Test fun opensOnTodayAndBackFromAnotherTabReturnsToToday() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNode(hasText("امروز") and isSelected()).assertExists()
            // The start command's picture of the first screen.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so it is made inside onActivity
                // once the window has been measured.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the test's working directory, and each run overwrites
                // the file.
                File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            compose.onNodeWithText("گزارش").performClick()
            compose.onNode(hasText("گزارش") and isSelected()).assertExists()
            // Back is sent through the dispatcher, so the app's own back handling decides the
            // result; the next line expects Today selected again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNode(hasText("امروز") and isSelected()).assertExists()
        }
    }
}
