// Stand-in for Openfire: delivers a stanza by printing its XML on one line of standard output.
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.xmpp.packet.Packet;

public class PacketRouter {
    /**
     * Passes the stanza through the interceptors as one the server sends, before and after it is
     * delivered. A stanza rejected before is not delivered.
     */
    public void route(Packet packet) {
        InterceptorManager interceptors = InterceptorManager.getInstance();
        try {
            interceptors.invokeInterceptors(packet, null, false, false);
        } catch (PacketRejectedException ex) {
            return;
        }
        System.out.println(packet.toXML().replace("\n", " "));
        invokeAfterProcessing(packet, false);
    }

    /** A rejection after the stanza has been processed changes nothing. */
    static void invokeAfterProcessing(Packet packet, boolean incoming) {
        try {
            InterceptorManager.getInstance().invokeInterceptors(packet, null, incoming, true);
        } catch (PacketRejectedException ignored) {
        }
    }
}
