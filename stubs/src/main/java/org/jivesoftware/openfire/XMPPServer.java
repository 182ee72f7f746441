// Stand-in for Openfire: the running server, as far as a plugin reaches it.
package org.jivesoftware.openfire;

public class XMPPServer {
    private static final XMPPServer instance = new XMPPServer();

    private final XMPPServerInfo serverInfo = new XMPPServerInfo();
    private final PacketRouter packetRouter = new PacketRouter();

    public static XMPPServer getInstance() {
        return instance;
    }

    public XMPPServerInfo getServerInfo() {
        return serverInfo;
    }

    public PacketRouter getPacketRouter() {
        return packetRouter;
    }
}
