/*
 * Connection levels that TkLogStatus derives from raw state strings and hands to state listeners.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    CONNECTED,
    LEVEL_START,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL
}
