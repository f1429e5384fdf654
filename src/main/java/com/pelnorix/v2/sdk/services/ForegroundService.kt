/*
 * Sends service start and stop requests, queuing them on Android O and later and calling the
 * context directly on older versions. On O and later, put appends a timestamped entry to the
 * shared pendingRequests list, and proceedQueue then groups entries by component class name and
 * orders each group by time. A group's stops are sent only when the oldest entry is not a start.
 * onForegroundCalled removes a class's start entry and reruns the queue, which releases stops
 * waiting behind it. All list access happens under the list's own lock.
 */
package com.pelnorix.v2.sdk.services

import android.annotation.TargetApi
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingUtils

open class ForegroundService : Service() {
    companion object {
        val tag = ForegroundService::class.java.simpleName

        /**
         * Shared queue; every read and change is inside synchronized(pendingRequests). Start
         * entries stay here after dispatch until onForegroundCalled removes them.
         */
        val pendingRequests = mutableListOf<PendingRequest>()

        fun startServiceByIntent(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                put(context, Request.START_SERVICE, intent)
            } else {
                context.startService(intent)
            }
        }

        fun startService(context: Context, serviceClass: Class<*>) {
            startServiceByIntent(context, Intent(context, serviceClass))
        }

        fun stopService(context: Context, serviceClass: Class<*>) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                put(context, Request.STOP_SERVICE, Intent(context, serviceClass))
            } else {
                context.stopService(Intent(context, serviceClass))
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun proceedQueue(appContext: Context) {
            synchronized(pendingRequests) {
                LoggingUtils.write(appContext, tag, "proceed queue")

                // Intents with no component share the null key and form one group.
                val groupedRequests = mutableMapOf<String?, MutableList<PendingRequest>>()

                pendingRequests.forEach {
                    groupedRequests
                        .getOrPut(it.intent.component?.className) { mutableListOf() }
                        .add(it)
                }

                groupedRequests.forEach { (_, requests) ->
                    val sortedRequests = requests.sortedBy { it.invokeTimeNs }

                    // A group whose oldest entry is a start is dispatched only if that start is
                    // alone, so start@1 then stop@2 for one class sends nothing until
                    // onForegroundCalled removes the start.
                    if (sortedRequests.first().request == Request.START_SERVICE) {
                        if (sortedRequests.size == 1) {
                            ContextUtils.startServiceByIntent(appContext, sortedRequests.first().intent)
                        }
                    } else { // stop requests
                        // Stops before the first start are sent and removed in time order. For
                        // example, [stop@1, stop@2, start@3] sends both stops and leaves the start
                        // queued but undispatched until a later pass.
                        for (request in sortedRequests) {
                            if (request.request == Request.STOP_SERVICE) {
                                pendingRequests.remove(request)
                                appContext.stopService(request.intent)
                            } else if (request.request == Request.START_SERVICE) {
                                break
                            }
                        }
                    }
                }

                printQueue(appContext)
            }
        }

        private fun put(appContext: Context, request: Request, intent: Intent) {
            LoggingUtils.write(appContext, tag, "put: ${request.name}")

            synchronized(pendingRequests) {
                // nanoTime gives the ordering used by proceedQueue's per-group sort.
                pendingRequests.add(PendingRequest(request, System.nanoTime(), intent))
                proceedQueue(appContext)
            }

            // Runs outside the block; printQueue takes the lock again itself.
            printQueue(appContext)
        }

        private fun printQueue(context: Context) {
            LoggingUtils.write(context, tag, "queue========")
            synchronized(pendingRequests) {
                pendingRequests.forEach {
                    LoggingUtils.write(context, tag, it.intent.component!!.className)
                }
            }
            LoggingUtils.write(context, tag, "===========end")
        }

        fun onForegroundCalled(appContext: Context, clazz: Class<*>) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                synchronized(pendingRequests) {
                    // Matches by list order, which is insertion order, not by invokeTimeNs.
                    val pendingRequest = pendingRequests.firstOrNull {
                        it.request == Request.START_SERVICE &&
                                it.intent.component?.className == clazz.name
                    }
                    if (pendingRequest != null) {
                        pendingRequests.remove(pendingRequest)
                    }
                    // Runs even when nothing was removed, so queued stops are re-checked on every
                    // foreground call.
                    proceedQueue(appContext)
                }
            }
        }
    }

    data class PendingRequest(val request: Request, val invokeTimeNs: Long, val intent: Intent)

    enum class Request {
        START_SERVICE, STOP_SERVICE
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
