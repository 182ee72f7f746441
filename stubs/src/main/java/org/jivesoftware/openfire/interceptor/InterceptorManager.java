// Stand-in for Openfire: holds the registered interceptors and passes stanzas through them.
package org.jivesoftware.openfire.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

public class InterceptorManager {
    private static final InterceptorManager instance = new InterceptorManager();

    private final List<PacketInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public static InterceptorManager getInstance() {
        return instance;
    }

    public void addInterceptor(PacketInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public boolean removeInterceptor(PacketInterceptor interceptor) {
        return interceptors.remove(interceptor);
    }

    /**
     * Calls each registered interceptor in turn. The first PacketRejectedException stops the call
     * and goes on to the caller.
     */
    public void invokeInterceptors(Packet packet, Session session, boolean incoming, boolean processed) throws PacketRejectedException {
        for (PacketInterceptor interceptor : interceptors) {
            interceptor.interceptPacket(packet, session, incoming, processed);
        }
    }
}
