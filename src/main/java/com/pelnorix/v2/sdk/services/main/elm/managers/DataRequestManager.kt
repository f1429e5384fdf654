/*
 * Queues data requests to the BLE adapter link during a trip and gathers the answers into
 * currentVehicleData. Each requestVehicleData call adds the due commands to pending; one command
 * at a time is written and awaited, and onReply moves on to the next. Apart from
 * currentVehicleData, the state is touched only inside handler posts, so it needs no locking.
 */
package com.pelnorix.v2.sdk.services.main.elm.managers

import android.content.Context
import android.os.Handler
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.response.elm.FreqSettingsResponse
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.services.main.elm.BleConnectionHandler
import com.pelnorix.v2.sdk.utils.LoggingUtils

/**
 * Asks the adapter for vehicle data during a trip, each request at the interval the server's
 * request settings give it. Requests go one at a time: the next is written when the adapter has
 * answered the last one with its prompt ('>'). Work runs on the manager's looper.
 */
internal class DataRequestManager(
    private val context: Context,
    private val handler: Handler,
    private val sdkSettings: SdkSettings,
    private val restApi: RestApi
) {
    private val tag = DataRequestManager::class.java.simpleName

    @Volatile
    var connectionHandler: BleConnectionHandler? = null
        set(value) {
            field = value
            // Replies arrive on Bluetooth callback threads; posting hands them to this looper in
            // order with the other work.
            value?.onDataReceived = { reply -> handler.post { onReply(reply) } }
            handler.post { resetRequests() }
        }

    /** The replies gathered since the last clear, as "command=reply" entries joined by ';'. */
    @Volatile
    var currentVehicleData: String? = null
        private set

    /**
     * Null means not loaded yet or the load failed, so the next request retries; an empty array
     * means loaded with nothing to ask.
     */
    private var requests: Array<FreqSettingsResponse.RequestFrequency>? = null
    private val lastSent = mutableMapOf<String, Long>()
    private val pending = ArrayDeque<String>()
    private var awaited: String? = null
    private val reply = StringBuilder()

    fun onTrackState(isTracking: Boolean, trackStartDate: Long?) {
        LoggingUtils.write(context, tag, "onTrackState($isTracking, $trackStartDate)")
        handler.post {
            // A new trip reads the settings anew and starts its schedule from scratch.
            requests = null
            lastSent.clear()
            resetRequests()
        }
    }

    @Synchronized
    fun clearCurrentVehicleData() {
        currentVehicleData = null
    }

    fun requestVehicleData(timestamp: Long, speed: Float) {
        handler.post {
            if (requests == null) requests = loadRequests()
            requests?.forEach {
                val command = it.command ?: return@forEach
                // Due when the interval has passed since the last send. Example: 5000 ms interval,
                // last sent at 10000: due at 15000, not at 14000. A command already queued or
                // awaited is skipped.
                if (timestamp - (lastSent[command] ?: 0L) >= it.intervalMs && command !in pending && command != awaited) {
                    lastSent[command] = timestamp
                    pending.addLast(command)
                }
            }
            LoggingUtils.write(context, tag, "requestVehicleData(speed=$speed) due ${pending.size}")
            // While a reply is awaited, onReply goes on to the next command instead.
            if (awaited == null) sendNext()
        }
    }

    private fun loadRequests(): Array<FreqSettingsResponse.RequestFrequency>? {
        val deviceId = sdkSettings.deviceId ?: return null
        return try {
            // The call returns its answer directly, so it holds this looper until the server
            // replies or fails.
            restApi.getElmRequestsFrequencySettings(deviceId).requests ?: emptyArray()
        } catch (e: Exception) {
            LoggingUtils.write(context, tag, "getElmRequestsFrequencySettings failed, e=$e")
            null
        }
    }

    private fun sendNext() {
        awaited = null
        reply.setLength(0)
        val command = pending.removeFirstOrNull() ?: return
        if (connectionHandler?.send(command) == true) {
            awaited = command
        } else {
            LoggingUtils.write(context, tag, "request $command not sent, no link")
            // Without a link the rest are dropped; their lastSent stays set, so each waits a full
            // interval before it is queued again.
            pending.clear()
        }
    }

    private fun onReply(text: String) {
        val command = awaited ?: return
        reply.append(text)
        // Fragments collect until the prompt. Example: 'AB\r' then 'CD\r>' become 'AB CD' for the
        // awaited command.
        val end = reply.indexOf(">")
        if (end < 0) return
        val value = reply.substring(0, end).replace('\r', ' ').trim()
        synchronized(this) {
            currentVehicleData = currentVehicleData?.let { "$it;$command=$value" } ?: "$command=$value"
        }
        sendNext()
    }

    private fun resetRequests() {
        pending.clear()
        awaited = null
        reply.setLength(0)
    }
}
