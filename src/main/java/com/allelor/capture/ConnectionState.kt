package com.allelor.capture

/** Live listener-session state of the capture service. */
enum class ConnectionState {
    /** Listener not connected. */
    DISCONNECTED,

    /** Listener bound and delivering events. */
    CONNECTED,

    /** A rebind is pending. */
    REBINDING,
}
