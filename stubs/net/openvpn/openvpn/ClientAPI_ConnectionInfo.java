// Stand-in for the OpenVPN 3 core's connection info (the core can't run here): the values the
// connection reports, empty until they are set.
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {
    /**
     * Plain public fields here, while the core's class reads each value through native calls.
     */
    public String vpnIp4 = "", vpnIp6 = "", user = "", clientIp = "", serverHost = "", serverIp = "", serverPort = "", serverProto = "";

    public String getVpnIp4() { return vpnIp4; }
    public String getVpnIp6() { return vpnIp6; }
    public String getUser() { return user; }
    public String getClientIp() { return clientIp; }
    public String getServerHost() { return serverHost; }
    public String getServerIp() { return serverIp; }
    public String getServerPort() { return serverPort; }
    public String getServerProto() { return serverProto; }
}
