/*
 * Sets up Sentry error reporting for the SDK and keeps only errors whose stack trace mentions the
 * SDK's package. initSentry must run before captureError sends anything. installCrashHandler
 * chains onto the existing uncaught-exception handler, so the host app's crash handling still runs
 * afterwards.
 */
package com.mitetix.nstation.common

import android.content.Context
import com.mitetix.nstation.NStation
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.SdkVersion

object SentryHelper {

    /**
     * Together with Sentry.isEnabled, this keeps init from running twice, including when the host
     * app set up Sentry itself.
     */
    private var initialized = false

    /**
     * Package of the NStation class, used as the substring that marks a stack trace as coming from
     * the SDK.
     */
    private val packageName: String =
        NStation::class.java.`package`?.name.toString()

    private val sdkName: String =
        "nstation-sdk"

    private val sdkVersion: String =
        "0.0.0-local"

    fun initSentry(context: Context) {
        if (Sentry.isEnabled() || initialized) return

        SentryAndroid.init(context) { options ->
            options.dsn = "YOUR_SENTRY_DSN"

            options.isDebug = true
            options.logger = AndroidLogger(SentryLevel.INFO.toString())

            // Release
            options.release = "$sdkName@$sdkVersion"

            // Custom SDK Version
            val version = SdkVersion(sdkName, sdkVersion)
            // Registers the SDK's own package under the same version in the reported SDK info.
            version.addPackage(packageName, sdkVersion)
            options.sdkVersion = version

            // Event Filter
            options.setBeforeSend { event: SentryEvent, hint: Hint ->
                filterEvent(event, hint)
            }
        }

        initialized = true
    }

    /**
     * Returning null drops the event, so events with no throwable, or whose trace never mentions
     * the package, are not sent.
     */
    private fun filterEvent(event: SentryEvent, hint: Hint): SentryEvent? {
        val stackTrace = event.throwable?.stackTraceToString()

        return if (stackTrace?.contains(packageName) == true) {
            event.setTag("source", sdkName)
            event
        } else {
            null
        }
    }

    fun captureError(e: Throwable) {
        // Does nothing until Sentry has been initialised by some caller.
        if (Sentry.isEnabled()) {
            Sentry.captureException(e) { scope ->
                scope.setTag("source", sdkName)
            }
        }
    }

    /**
     * Exceptions from the SDK are reported first, and then the previous handler still receives
     * every exception.
     */
    fun installCrashHandler() {
        val old = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (throwable.stackTraceToString().contains(packageName)) {
                captureError(throwable)
            }

            old?.uncaughtException(thread, throwable)
        }
    }
}
