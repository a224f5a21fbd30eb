/*
 * Tests how a user becomes a supporter and what that unlocks. Purchases run against StandInStore:
 * tests set its offers, purchases and sells flag before clicking buy on PurchaseActivity. A
 * success stores SUPPORTER_PACK_KEY as true and moves PurchaseViewModel to PURCHASED. Other tests
 * check that model's state rules, the notification and colour settings that open up for
 * supporters, the notification restored on restart, and the accent colour applied to each screen's
 * theme.
 */
package systems.qualadex.darkmode

import android.app.NotificationManager
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.google.android.material.radiobutton.MaterialRadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import unnamed.SupporterItem

class SupporterTest : AppTest() {

    private val supporterKey get() = app.getString(R.string.SUPPORTER_PACK_KEY)

    /**
     * Reads SUPPORTER_PACK_KEY from the named preferences file, or from the default one when no
     * file is given, and gives false when the key is absent.
     */
    private fun isSupporter(file: String? = null) = (file?.let { app.getSharedPreferences(it, Context.MODE_PRIVATE) }
        ?: PreferenceManager.getDefaultSharedPreferences(app)).getBoolean(supporterKey, false)

    private fun purchaseScreen(): PurchaseActivity {
        // Offers every SupporterItem at the price of its index plus one, with 99 cents; the third
        // item, at index 2, reads 3,99 €, which radioButton3 shows.
        SupporterItem.values().forEachIndexed { i, item -> StandInStore.offer(item.sku, "${i + 1},99 €") }
        // The offers are placed before the activity is built; a screen built with none ends in
        // ERROR, as a later test shows.
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun PurchaseActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun thePurchaseScreenOffersThePacksAndAnUnpaidBuyUnlocksNothing() {
        val activity = purchaseScreen()
        assertEquals(PurchaseViewModel.State.LOADED, activity.viewModel.state.value)
        assertTrue(activity.visible(R.id.choose_amount_message) && activity.visible(R.id.one_time_payment) && activity.visible(R.id.buy_button))
        assertEquals("Buy for 3,99 €", activity.findViewById<MaterialRadioButton>(R.id.radioButton3).text)

        // Without the sells flag, the buy click completes no purchase, so the state stays LOADED
        // and nothing is unlocked.
        activity.findViewById<View>(R.id.buy_button).performClick()
        idle()
        assertEquals(PurchaseViewModel.State.LOADED, activity.viewModel.state.value)
        assertFalse(isSupporter())
    }

    @Test
    fun aSoldPackIsAcknowledgedAndUnlocksTheSupporterPack() {
        val activity = purchaseScreen()
        // With sells on, buying the first pack leaves one acknowledged purchase of
        // SUPPORTER_PACK_S. It unlocks the pack in both the default file and
        // dark_mode_preferences.
        StandInStore.sells = true
        activity.findViewById<RadioGroup>(R.id.buy_radio_group).check(R.id.radioButton1)
        activity.findViewById<View>(R.id.buy_button).performClick()
        idle()

        assertTrue(StandInStore.purchases.single().isAcknowledged)
        assertEquals(listOf(SupporterItem.SUPPORTER_PACK_S.sku), StandInStore.purchases.single().skus)
        assertTrue(isSupporter() && isSupporter("dark_mode_preferences"))
        assertEquals(PurchaseViewModel.State.PURCHASED, activity.viewModel.state.value)
        assertTrue(activity.visible(R.id.thank_you_message))
        assertFalse(activity.visible(R.id.buy_button))
    }

    @Test
    fun anAlreadyOwnedPackUnlocksToo() {
        val activity = purchaseScreen()
        // A purchase already in the store, here of pack M, is unlocked by a buy click even though
        // sells is off.
        StandInStore.purchases.add(Purchase(SupporterItem.SUPPORTER_PACK_M.sku, "elsewhere"))
        activity.findViewById<View>(R.id.buy_button).performClick()
        idle()
        assertTrue(isSupporter())
        assertEquals(PurchaseViewModel.State.PURCHASED, activity.viewModel.state.value)
    }

    /**
     * With no offers in the store, loading ends in ERROR and the connection error shows.
     */
    @Test
    fun aStoreWithoutProductsShowsTheConnectionError() {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        idle()
        assertEquals(PurchaseViewModel.State.ERROR, activity.viewModel.state.value)
        assertTrue(activity.visible(R.id.connection_error_message))
    }

    @Test
    fun purchasedIsFinalAndLoadedOnlyMovesOn() {
        // Traces setState: from LOADED, LOADING is refused; after ERROR, LOADING is accepted
        // again; once PURCHASED, ERROR is refused.
        val model = PurchaseViewModel()
        assertEquals(PurchaseViewModel.State.LOADING, model.state.value)
        model.setState(PurchaseViewModel.State.LOADED)
        model.setState(PurchaseViewModel.State.LOADING)
        assertEquals(PurchaseViewModel.State.LOADED, model.state.value)
        model.setState(PurchaseViewModel.State.ERROR)
        model.setState(PurchaseViewModel.State.LOADING)
        assertEquals(PurchaseViewModel.State.LOADING, model.state.value)
        model.setState(PurchaseViewModel.State.PURCHASED)
        model.setState(PurchaseViewModel.State.ERROR)
        assertEquals(PurchaseViewModel.State.PURCHASED, model.state.value)
    }

    /**
     * Builds a new settings screen on each call, so each read reflects the state stored at that
     * moment.
     */
    private fun settingsPreference(key: Int) = settingsScreen().preference<Preference>(key)

    @Test
    fun settingsUnlockTheNotificationAndColourForSupporters() {
        // Before the purchase both preferences are disabled and show the buy-premium summary;
        // afterwards they are enabled and have no summary.
        for (key in listOf(R.string.NOTIFICATION_ENABLED_KEY, R.string.CHANGE_COLOR_KEY)) {
            assertFalse(settingsPreference(key).isEnabled)
            assertEquals(app.getString(R.string.buy_premium_to_unlock_this_option), settingsPreference(key).summary)
        }
        becomeSupporter()
        for (key in listOf(R.string.NOTIFICATION_ENABLED_KEY, R.string.CHANGE_COLOR_KEY)) {
            assertTrue(settingsPreference(key).isEnabled)
            assertNull(settingsPreference(key).summary)
        }
    }

    @Test
    fun aRestartRestoresTheNotificationOfSupportersWhoTurnedItOn() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        becomeSupporter()
        // Turning the notification on posts one; after cancelAll, running the Application's
        // onCreate again must post it again from the stored setting.
        settingsPreference(R.string.NOTIFICATION_ENABLED_KEY).performClick()
        assertEquals(1, notifications.activeNotifications.size)

        notifications.cancelAll()
        app.onCreate()
        assertEquals(1, notifications.activeNotifications.size)
    }

    /**
     * Resolves colorSecondary in the activity's theme, following references, so data holds the
     * colour value itself.
     */
    private fun accentOf(activity: AppThemeActivity) =
        TypedValue().also { activity.theme.resolveAttribute(R.attr.colorSecondary, it, true) }.data

    @Test
    fun theChosenAccentThemesEveryScreenOfSupporters() {
        val chooser = Robolectric.buildActivity(ColorAccentChooserActivity::class.java).setup()
        val group = chooser.get().findViewById<RadioGroup>(R.id.accent_radio_group)
        // The radio group lists every ColorAccent by display name in enum order, with the button
        // ids equal to the accent ids, and RED is checked at first.
        assertEquals(ColorAccent.values().map { it.displayName }, (0 until group.childCount).map { (group.getChildAt(it) as TextView).text })
        assertEquals(ColorAccent.RED.id, group.checkedRadioButtonId)

        // The choice is stored at once, but an ErrorActivity built for a non-supporter keeps the
        // red accent; after the purchase, new screens use blue.
        group.check(ColorAccent.BLUE.id)
        assertEquals(ColorAccent.BLUE.id, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.COLOR_ACCENT_KEY), 0))
        val red = ContextCompat.getColor(app, R.color.accentRed)
        assertEquals(red, accentOf(Robolectric.buildActivity(ErrorActivity::class.java).setup().get()))

        becomeSupporter()
        assertEquals(ContextCompat.getColor(app, R.color.accentBlue), accentOf(Robolectric.buildActivity(ErrorActivity::class.java).setup().get()))
        assertEquals(ContextCompat.getColor(app, R.color.accentBlue), accentOf(Robolectric.buildActivity(SuccessActivity::class.java).setup().get()))
    }

    @Test
    fun anAccentFromTheOlderPreferencesFileIsTakenOver() {
        becomeSupporter()
        // An accent stored only in dark_mode_preferences, here green, is applied to a supporter's
        // screen.
        app.getSharedPreferences("dark_mode_preferences", Context.MODE_PRIVATE).edit()
            .putInt(app.getString(R.string.COLOR_ACCENT_KEY), ColorAccent.GREEN.id).apply()
        val activity = Robolectric.buildActivity(RedirectToSettingsActivity::class.java).setup().get()
        assertEquals(ContextCompat.getColor(app, R.color.accentGreen), accentOf(activity))
    }
}
