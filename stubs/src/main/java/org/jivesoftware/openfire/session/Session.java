// Stand-in for Openfire: a client's session, which the plugin receives and never reads.
package org.jivesoftware.openfire.session;

public interface Session {
}
