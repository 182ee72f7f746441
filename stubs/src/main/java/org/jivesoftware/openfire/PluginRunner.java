// Stand-in for Openfire: does the server's part for one plugin. It loads the plugin jar, passes
// each stanza read from standard input through the interceptors as one a client sent, and
// unloads the plugin at the end of the input.
package org.jivesoftware.openfire;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.xmpp.packet.IQ;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class PluginRunner {
    /** Arguments: the plugin jar and the plugins folder. */
    public static void main(String[] args) throws Exception {
        PluginManager pluginManager = new PluginManager(new File(args[1]));
        pluginManager.loadPlugin(new File(args[0]));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            Packet stanza;
            try {
                stanza = readStanza(line);
            } catch (DocumentException ex) {
                System.out.println("invalid: " + ex.getMessage());
                continue;
            }
            try {
                InterceptorManager.getInstance().invokeInterceptors(stanza, null, true, false);
            } catch (PacketRejectedException ex) {
                System.out.println("rejected: " + ex.getMessage());
                continue;
            }
            XMPPServer.getInstance().getPacketRouter().route(stanza);
            PacketRouter.invokeAfterProcessing(stanza, true);
        }
        pluginManager.unloadPlugin();
    }

    private static Packet readStanza(String line) throws DocumentException {
        Element element = DocumentHelper.parseText(line).getRootElement();
        switch (element.getName()) {
            case "iq":
                return new IQ(element);
            case "presence":
                return new Presence(element);
            default:
                return new Message(element);
        }
    }
}
