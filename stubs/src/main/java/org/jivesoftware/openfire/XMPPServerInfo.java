// Stand-in for Openfire: the server's own settings, read here from system properties.
package org.jivesoftware.openfire;

public class XMPPServerInfo {
    /** The system property xmpp.domain, else localhost. */
    public String getXMPPDomain() {
        return System.getProperty("xmpp.domain", "localhost");
    }
}
