/*
 * Picks the device-specific handler for the running phone. Each handler in a fixed list reports
 * through isThatRom whether the current ROM is its own. The first match is returned, or null when
 * nothing matches. When several handlers match, their manufacturer names and debug information are
 * logged, and the first match is still returned.
 */
package com.velrenix.appkillermanager.managers

import com.velrenix.appkillermanager.devices.Asus
import com.velrenix.appkillermanager.devices.DeviceAbstract
import com.velrenix.appkillermanager.devices.DeviceBase
import com.velrenix.appkillermanager.devices.HTC
import com.velrenix.appkillermanager.devices.Huawei
import com.velrenix.appkillermanager.devices.Letv
import com.velrenix.appkillermanager.devices.Meizu
import com.velrenix.appkillermanager.devices.OnePlus
import com.velrenix.appkillermanager.devices.Samsung
import com.velrenix.appkillermanager.devices.Xiaomi
import com.velrenix.appkillermanager.devices.ZTE
import com.velrenix.appkillermanager.utils.LogUtils
import com.velrenix.appkillermanager.utils.SystemUtils

object DevicesManager {

    /**
     * Order here decides ties: if both Huawei and Xiaomi matched, Huawei would be returned because
     * it comes earlier.
     */
    private val deviceBaseList = mutableListOf<DeviceAbstract>(
        Asus(),
        Huawei(),
        Letv(),
        Meizu(),
        OnePlus(),
        HTC(),
        Samsung(),
        Xiaomi(),
        ZTE()
    )

    // First device whose ROM matches; logs when several match
    @JvmStatic
    fun getDevice(): DeviceBase? {
            val supportedDevices = mutableListOf<DeviceAbstract>()
            for (device in deviceBaseList)
                if (device.isThatRom)
                    supportedDevices.add(device)
            if (supportedDevices.size > 1) {
                var manufacturers = ""
                for (device in supportedDevices)
                    // Names are joined with no separator, so two matches produce one run-together
                    // string in the log.
                    manufacturers += device.deviceManufacturer
                LogUtils.e(DevicesManager::class.java.getName(), "MORE THAN ONE CORRESPONDING:" + manufacturers + "|" + SystemUtils.getDefaultDebugInformation())
            }
            return if (supportedDevices.size > 0) supportedDevices[0] else null
        }


}
