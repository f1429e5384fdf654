/*
 * Sets the build maker through ShadowBuild and installs activity components in the shadow package
 * manager. It then checks which device class DevicesManager picks and whether KillerManager offers
 * an intent for an action. The cases are: an unknown maker with an installed screen, an installed
 * screen next to a missing one, and a later candidate screen used when the first is absent.
 */
package com.velrenix.appkillermanager.managers

import android.content.ComponentName
import android.content.Context
import com.velrenix.appkillermanager.devices.Samsung
import com.velrenix.appkillermanager.devices.Xiaomi
import com.velrenix.appkillermanager.managers.KillerManager.Actions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class KillerManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Registering the component makes it resolvable through the package manager, which is what
     * these tests rely on for an action to count as available.
     */
    private fun install(component: ComponentName) =
        shadowOf(context.packageManager).addActivityIfNotPresent(component)

    @Test
    fun unknownMakerHasNoDeviceAndNoScreens() {
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setBrand("Acme")
        // The installed screen belongs to a known maker's list, but with no matched device it is
        // never offered.
        install(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))

        assertNull(DevicesManager.getDevice())
        assertFalse(KillerManager.isActionAvailable(context, Actions.ACTION_AUTOSTART))
        assertNull(KillerManager.getIntentFromAction(context, Actions.ACTION_AUTOSTART))
    }

    @Test
    fun installedScreenIsAvailableAndNamedByTheIntentAndAMissingOneIsNot() {
        ShadowBuild.setManufacturer("Xiaomi")
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        install(screen)

        assertTrue(DevicesManager.getDevice() is Xiaomi)
        assertTrue(KillerManager.isActionAvailable(context, Actions.ACTION_AUTOSTART))
        assertEquals(screen, KillerManager.getIntentFromAction(context, Actions.ACTION_AUTOSTART)?.component)
        // No power-saving screen is installed for this device, so that action is unavailable and
        // yields no intent.
        assertFalse(KillerManager.isActionAvailable(context, Actions.ACTION_POWERSAVING))
        assertNull(KillerManager.getIntentFromAction(context, Actions.ACTION_POWERSAVING))
    }

    @Test
    fun laterCandidateServesWhenTheFirstIsMissing() {
        ShadowBuild.setManufacturer("samsung")
        // Only an older candidate screen for power saving is installed, and the lookup falls
        // through to it.
        val olderScreen = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
        install(olderScreen)

        assertTrue(DevicesManager.getDevice() is Samsung)
        assertEquals(olderScreen, KillerManager.getIntentFromAction(context, Actions.ACTION_POWERSAVING)?.component)
    }
}
