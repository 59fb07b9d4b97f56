/*
 * Holds the lifecycle and callback plumbing shared by connectors. initialize stores the
 * application context and config and resets the state to IDLE. Subclasses report progress through
 * the dispatch methods. release marks the connector RELEASED and then drops the listener. The
 * public entry points are final, so subclasses change their behavior only through the empty on*
 * hooks.
 */
package com.prirotia.recording.card.lib.core

import android.content.Context
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.protocol.RecordingResponse

abstract class BaseRecordingCardConnector : RecordingCardConnector {
    private var listenerRef: RecordingCardListener? = null

    private var state: ConnectionState = ConnectionState.IDLE

    lateinit var appContext: Context
        private set

    lateinit var config: RecordingCardConfig
        private set

    val listener: RecordingCardListener?
        get() = listenerRef

    final override val currentState: ConnectionState
        get() = state

    final override fun initialize(context: Context, config: RecordingCardConfig) {
        this.appContext = context.applicationContext
        this.config = config
        this.state = ConnectionState.IDLE
        onInitialize()
    }

    final override fun release() {
        state = ConnectionState.RELEASED
        // onRelease runs before the listener is cleared, so the hook can still dispatch a final
        // callback.
        onRelease()
        listenerRef = null
    }

    final override fun setListener(listener: RecordingCardListener?) {
        listenerRef = listener
        onListenerUpdated(listener)
    }

    open fun onInitialize() = Unit

    open fun onRelease() = Unit

    open fun onListenerUpdated(listener: RecordingCardListener?) = Unit

    fun requireInitialized() {
        check(::appContext.isInitialized) {
            "Connector is not initialized. Call RecordingCardSdk.initialize(...) first."
        }
    }

    fun dispatchState(state: ConnectionState) {
        // The state is stored before the listener is notified, so a listener that reads
        // currentState sees the new value.
        this.state = state
        listener?.onStateChanged(state)
    }

    fun dispatchResponse(response: RecordingResponse) {
        listener?.onResponse(response)
    }

    fun dispatchError(throwable: Throwable) {
        listener?.onError(throwable)
    }
}
