package com.mitetix.nstation.common

import android.content.Context
import com.mitetix.nstation.NStation
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.SdkVersion

object SentryReporter {
    /**
     * If the class has no package, the nullable toString yields the literal string "null" as the
     * prefix.
     */
    private val packageName: String = NStation::class.java.getPackage()?.name.toString()
    private const val SDK_NAME: String = "nstation-sdk"
    private const val SDK_VERSION: String = "1.7.5-SNAPSHOT"

    private var initialized = false

    @JvmStatic
    fun init(context: Context) {
        // Skips setup when the host app already started Sentry, and on repeat calls.
        if (Sentry.isEnabled() || initialized) return

        SentryAndroid.init(context) { options ->
            options.dsn = "https://examplePublicKey@o0.ingest.sentry.io/0"
            options.isDebug = true
            options.setLogger(AndroidLogger(SentryLevel.INFO.toString()))

            // SDK identity — appears in Sentry release and SDK Version section
            options.release = "$SDK_NAME@$SDK_VERSION"
            val version = SdkVersion(SDK_NAME, SDK_VERSION)
            version.addPackage(packageName, SDK_VERSION)
            options.sdkVersion = version

            // SDK 내부에서 발생한 event만 탐지
            options.setBeforeSend { event, _ -> filterEvent(event) }
        }

        initialized = true
    }

    /**
     * Keeps only events whose throwable has a stack frame in this SDK's package; events without a
     * throwable are always dropped.
     */
    private fun filterEvent(event: SentryEvent): SentryEvent? {
        if (event.throwable?.stackTrace?.any { it.className.startsWith(packageName) } == true) {
            // SDK 가 전송한 event 에 Tag 설정
            event.setTag("source", SDK_NAME)

            return event
        }

        return null
    }

    // Crash 발생 시 handler 설정 (기존 handler 앱의 것을 사용)
    @JvmStatic
    fun installHandler() {
        // Captures the previous handler first so it still runs after this one.
        val existingHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaught(existingHandler, thread, throwable)
        }
    }

    private fun handleUncaught(
        delegate: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable,
    ) {
        // SDK Crash 인 경우 Sentry 에 전송
        if (throwable.stackTrace.any { it.className.startsWith(packageName) }) {
            // captureError does nothing unless Sentry is enabled, so crashes before init are only
            // passed on.
            captureError(throwable)
        }
        // 기존 handler 체인 유지
        delegate?.uncaughtException(thread, throwable)
    }

    // SDK 내부에서 잡힌 Error 를 별도로 전송할 경우 사용하는 메소드
    @JvmStatic
    fun captureError(throwable: Throwable) {
        if (!Sentry.isEnabled()) return

        Sentry.captureException(throwable) { scope ->
            scope.setTag("source", SDK_NAME)
        }
    }
}
