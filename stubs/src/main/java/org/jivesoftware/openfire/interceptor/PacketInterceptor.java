// Stand-in for Openfire: sees every stanza the server receives (incoming true) or sends (incoming
// false), once before the server acts on it (processed false) and once after (processed true).
// A PacketRejectedException thrown before processing drops the stanza; thrown after, it changes
// nothing.
package org.jivesoftware.openfire.interceptor;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

public interface PacketInterceptor {
    void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed) throws PacketRejectedException;
}
