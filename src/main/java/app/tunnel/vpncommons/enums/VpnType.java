/*
 * Lists the three tunnel kinds as enum constants.
 */
package app.tunnel.vpncommons.enums;

public enum VpnType {
    OpenVPN,
    SSH,
    V2Ray
}
