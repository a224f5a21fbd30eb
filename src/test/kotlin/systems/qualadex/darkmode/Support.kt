package systems.qualadex.darkmode

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.os.Looper
import com.android.billingclient.api.Purchase
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import com.android.billingclient.api.StandInStore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.SupporterItem

/**
 * Each test starts with an empty store and its own Application. Robolectric runs every test in one
 * JVM, where lifecycle's static AndroidViewModelFactory would keep the first test's Application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun newDevice() {
        StandInStore.reset()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

val uiModeManager get() = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The way a user becomes a supporter: the store holds their purchase and PurchaseActivity finds it. */
fun becomeSupporter() {
    StandInStore.purchases.add(Purchase(SupporterItem.SUPPORTER_PACK_S.sku, "owned"))
    Robolectric.buildActivity(PurchaseActivity::class.java).setup()
    idle()
}

/** Waits for work that Android runs on a worker thread, such as an IntentService's. */
fun waitFor(seconds: Int = 5, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun settingsScreen(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

fun <T : Preference> SettingsActivity.preference(key: Int): T =
    (supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment)
        .findPreference(app.getString(key))!!
