/*
 * Holds mutable tracking settings plus shared preset values for accuracy and stop timeout. The
 * presets live in the companion, readable from Java as statics but settable only inside this
 * class. A new instance starts from the high presets with auto-start and full sensors on and HF
 * and ELM off. The full constructor or the chained setters change these values, and the getters
 * read them back; no value is checked.
 */
package com.pelnorix.v2.sdk

class Settings {

    /**
     * Accuracy presets fall as the level rises (500, 300, 100), while stop-timeout presets rise
     * (1, 3, 5).
     */
    companion object {
        @JvmStatic
        var accuracyLow: Int = 500
            private set

        @JvmStatic
        var accuracyNormal: Int = 300
            private set

        @JvmStatic
        var accuracyHigh: Int = 100
            private set

        @JvmStatic
        var stopTrackingTimeLow: Int = 1
            private set

        @JvmStatic
        var stopTrackingTimeNormal: Int = 3
            private set

        @JvmStatic
        var stopTrackingTimeHigh: Int = 5
            private set
    }
    private var isAutoStartOn = true
    /**
     * The defaults pair the high accuracy preset (100) with the high stop timeout (5).
     */
    private var accuracy = accuracyHigh
    private var isSensorFull = true
    private var stopTrackingTimeout = stopTrackingTimeHigh
    private var isHfOn = false
    private var isElmOn = false

    constructor()

    /**
     * The timeout comes before the accuracy here, both as Int, so swapped arguments still compile.
     */
    constructor(isSensorFull: Boolean, stopTrackingTimeout: Int, accuracy: Int, autoStartOn: Boolean, hfOn: Boolean, elmOn: Boolean) {
        this.isSensorFull = isSensorFull
        this.accuracy = accuracy
        this.stopTrackingTimeout = stopTrackingTimeout
        isAutoStartOn = autoStartOn
        isHfOn = hfOn
        isElmOn = elmOn
    }

    fun getAccuracy() = accuracy

    fun isSensorFull() = isSensorFull
    fun getStopTrackingTimeout() = stopTrackingTimeout

    fun isAutoStartOn() = isAutoStartOn

    fun isHfOn() = isHfOn

    fun isElmOn() = isElmOn

    /**
     * Each setter changes this instance and returns it, so every holder of the same Settings sees
     * the change.
     */
    fun accuracy(accuracy: Int): Settings {
        this.accuracy = accuracy
        return this
    }

    /**
     * This shares its name with the getter above; only the Boolean argument makes this call the
     * setter.
     */
    fun isSensorFull(isSensorFull: Boolean): Settings {
        this.isSensorFull = isSensorFull
        return this
    }

    fun stopTrackingTimeout(stopTrackingTimeout: Int): Settings {
        this.stopTrackingTimeout = stopTrackingTimeout
        return this
    }

    fun autoStartOn(autoStartOn: Boolean): Settings {
        this.isAutoStartOn = autoStartOn
        return this
    }

    fun hfOn(hfOn: Boolean): Settings {
        this.isHfOn = hfOn
        return this
    }

    fun elmOn(elmOn: Boolean): Settings {
        this.isElmOn = elmOn
        return this
    }

    override fun toString(): String {
        return "Settings(accuracy=$accuracy, isSensorFull=$isSensorFull, stopTrackingTimeout=$stopTrackingTimeout, isAutoStartOn=$isAutoStartOn, isHfOn=$isHfOn, isElmOn=$isElmOn)"
    }

}
