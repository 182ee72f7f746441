// Stand-in for Openfire: thrown by an interceptor to drop a stanza before it is processed.
package org.jivesoftware.openfire.interceptor;

public class PacketRejectedException extends Exception {
    public PacketRejectedException(String message) {
        super(message);
    }
}
