/*
 * Loads the plugin the way Openfire does and checks its flood and length limits by pushing stanzas
 * through the shared InterceptorManager. The plugin's class is taken from plugin.xml and
 * initialized in a fresh temporary plugins folder. passa and rajada count how many stanzas get
 * through without a PacketRejectedException. A collecting interceptor records each IQ warning the
 * server sends. InterceptorManager is one static instance, so each test registers the collector
 * first and removes it, and destroys the plugin, afterwards.
 */
package com.jallatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketInterceptor;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmpp.packet.IQ;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

/**
 * Runs the plugin as Openfire joins it: created from the class that plugin.xml names, with
 * incoming stanzas passed through the interceptors before processing. The warnings are the IQs
 * that the server sends, collected by an interceptor of the test's own.
 */
class JallaTixPluginTest {
    /**
     * JUnit gives each test a new empty folder, so a config.properties written or edited in one
     * test never reaches the next.
     */
    @TempDir
    File pluginsDir;
    private File pluginDir;
    private Plugin plugin;
    /**
     * Warnings in the order they were sent; aviso(i) reads this list, so aviso(1) is the test's
     * second warning.
     */
    private final List<IQ> avisos = new CopyOnWriteArrayList<>();
    /**
     * The stub PacketRouter passes a sent stanza through the interceptors twice, first with
     * processed false and then true. Keeping only the first pass counts each warning once, and the
     * incoming stanzas that passa sends are left out.
     */
    private final PacketInterceptor recolhaDeAvisos = (packet, session, incoming, processed) -> {
        if (packet instanceof IQ && !incoming && !processed) {
            avisos.add((IQ) packet);
        }
    };

    @BeforeEach
    void registarRecolha() {
        pluginDir = new File(pluginsDir, "jallatix");
        InterceptorManager.getInstance().addInterceptor(recolhaDeAvisos);
    }

    @AfterEach
    void descarregar() {
        // plugin is null when a test never loaded it or already destroyed it, as
        // descarregarDeixaPassarTudo does. Destroying it here keeps its filtering from reaching
        // later tests through the shared InterceptorManager.
        if (plugin != null) {
            plugin.destroyPlugin();
        }
        InterceptorManager.getInstance().removeInterceptor(recolhaDeAvisos);
    }

    /** Writes the given lines as config.properties, if any, then loads the plugin. */
    private void carregar(String... config) throws Exception {
        // With no lines the plugin folder is left unmade, and carregarEscreveConfigPorOmissao
        // expects the plugin to write its defaults there.
        if (config.length > 0) {
            pluginDir.mkdirs();
            Files.write(configFile(), Arrays.asList(config));
        }
        // plugin.xml is read from the working directory, and its class element picks the class, so
        // a wrong class name there fails every test at this point.
        String classe = new SAXReader().read(new File("plugin.xml")).getRootElement().elementTextTrim("class");
        plugin = (Plugin) Class.forName(classe).getDeclaredConstructor().newInstance();
        plugin.initializePlugin(new PluginManager(pluginsDir), pluginDir);
    }

    private Path configFile() {
        return pluginDir.toPath().resolve("config.properties");
    }

    private static Message mensagem(String utilizador, Message.Type tipo, String corpo) {
        Message msg = new Message();
        msg.setFrom(utilizador + "@localhost/pc");
        msg.setTo("bob@localhost");
        if (tipo != null) {
            msg.setType(tipo);
        }
        msg.setBody(corpo);
        return msg;
    }

    /**
     * A stanza passes only if no interceptor throws. The session is null because no test needs
     * one.
     */
    private static boolean passa(Packet stanza, boolean incoming, boolean processed) {
        try {
            InterceptorManager.getInstance().invokeInterceptors(stanza, null, incoming, processed);
            return true;
        } catch (PacketRejectedException ex) {
            return false;
        }
    }

    private static boolean passa(Packet stanza) {
        // By default the stanza is one a client sent, before processing: the only kind that
        // restoPassaSemVerificacao shows being checked.
        return passa(stanza, true, false);
    }

    private Element aviso(int indice) {
        return avisos.get(indice).getChildElement();
    }

    /** Sends a fast burst and counts the stanzas that pass. */
    private static int rajada(int quantas, Supplier<Packet> stanza, boolean incoming, boolean processed) {
        int passaram = 0;
        for (int i = 0; i < quantas; i++) {
            // The supplier is called once per stanza, so each message is a new object, while the
            // IQ and presence lambdas below return the same object every time.
            passaram += passa(stanza.get(), incoming, processed) ? 1 : 0;
        }
        return passaram;
    }

    private static int rajada(int quantas, String utilizador, Message.Type tipo) {
        return rajada(quantas, () -> mensagem(utilizador, tipo, "oi"), true, false);
    }

    @Test
    void carregarEscreveConfigPorOmissao() throws Exception {
        carregar();
        String config = Files.readString(configFile());
        // The leading newline makes the key start a line, so a longer key that only ends in
        // enabled=true would not match.
        assertTrue(config.contains("\nenabled=true\n"));
        assertTrue(config.contains("chat.max-messages=3\n"));
        assertTrue(config.contains("groupchat.block-duration-ms=10000\n"));
    }

    @Test
    void floodEmChatPrivado() throws Exception {
        carregar();
        // With the defaults, three private messages pass, the fourth is rejected and blocks alice,
        // and later messages are rejected with no second warning. bruno keeps his own count, and
        // carla's five untyped messages let three through.
        assertEquals(3, rajada(3, "alice", Message.Type.chat));
        assertFalse(passa(mensagem("alice", Message.Type.chat, "oi")));
        assertEquals(0, rajada(3, "alice", Message.Type.chat));
        assertEquals(1, avisos.size());
        assertEquals("alice@localhost/pc", avisos.get(0).getTo().toString());
        assertEquals("chat-spam-alert", aviso(0).getName());
        assertEquals("5", aviso(0).attributeValue("seconds"));
        assertEquals("⚠️ [JallaTix - Privado]: Estás bloqueado por spam durante 5 segundos.", aviso(0).getText());
        assertEquals(3, rajada(3, "bruno", Message.Type.chat));
        // A message with no type attribute is checked as private chat.
        assertEquals(3, rajada(5, "carla", null));
    }

    @Test
    void floodEmSala() throws Exception {
        carregar();
        // Rooms allow five messages and block for 10 seconds. That block leaves alice's private
        // chat open, so the two are counted apart.
        assertEquals(5, rajada(5, "alice", Message.Type.groupchat));
        assertFalse(passa(mensagem("alice", Message.Type.groupchat, "oi")));
        assertEquals("group-spam-alert", aviso(0).getName());
        assertEquals("10", aviso(0).attributeValue("seconds"));
        assertEquals(3, rajada(3, "alice", Message.Type.chat));
    }

    @Test
    void limiteDeTamanho() throws Exception {
        carregar();
        // 1000 characters is the default limit: 1000 pass, 1001 are rejected, and this warning
        // carries no seconds attribute.
        assertTrue(passa(mensagem("alice", Message.Type.chat, "x".repeat(1000))));
        assertFalse(passa(mensagem("alice", Message.Type.chat, "x".repeat(1001))));
        assertEquals("chat-length-alert", aviso(0).getName());
        assertNull(aviso(0).attributeValue("seconds"));
        assertEquals("⚠️ [JallaTix - Privado]: A tua mensagem excede o limite de 1000 caracteres.", aviso(0).getText());
    }

    @Test
    void definicoesSaoRecarregadas() throws Exception {
        carregar();
        String original = Files.readString(configFile());
        Files.writeString(configFile(), original.replace("\nenabled=true", "\nenabled=false"));
        // The sleeps wait out the plugin's reload of the file, which makes this test take over 30
        // seconds. With enabled=false all five messages pass.
        Thread.sleep(16000);
        assertEquals(5, rajada(5, "alice", Message.Type.chat));

        // A key removed from the file returns to its default at the next reload.
        Files.writeString(configFile(), original.replace("\nenabled=true", ""));
        Thread.sleep(15000);
        // With the key gone, checking is on again: bruno, a fresh user, gets three of five
        // through.
        assertEquals(3, rajada(5, "bruno", Message.Type.chat));
    }

    @Test
    void restoPassaSemVerificacao() throws Exception {
        carregar();
        // Outgoing or already processed stanzas, headline and normal messages, IQs and presences
        // all pass six times, above any limit, and draw no warning.
        assertEquals(6, rajada(6, () -> mensagem("alice", Message.Type.chat, "oi"), false, false));
        assertEquals(6, rajada(6, () -> mensagem("alice", Message.Type.chat, "oi"), true, true));
        assertEquals(6, rajada(6, "alice", Message.Type.headline));
        assertEquals(6, rajada(6, "alice", Message.Type.normal));
        IQ iq = new IQ(IQ.Type.get);
        iq.setFrom("alice@localhost/pc");
        assertEquals(6, rajada(6, () -> iq, true, false));
        Presence presence = new Presence();
        presence.setFrom("alice@localhost/pc");
        assertEquals(6, rajada(6, () -> presence, true, false));
        assertEquals(0, avisos.size());
    }

    @Test
    void descarregarDeixaPassarTudo() throws Exception {
        carregar();
        plugin.destroyPlugin();
        plugin = null;
        // After destroyPlugin no limit applies, so destroying the plugin must remove its
        // interceptor.
        assertEquals(6, rajada(6, "alice", Message.Type.chat));
    }

    @Test
    void bloqueioExpiraEReincidenciaDuraMais() throws Exception {
        carregar("chat.block-duration-ms=1000",
                "chat.max-length=10",
                "chat.length-warning-message={jid}|{username}|{domain}|{time}|{max_length}");
        // Four messages give three passes and a one-second block, shown as "1".
        assertEquals(3, rajada(4, "alice", Message.Type.chat));
        assertEquals("1", aviso(0).attributeValue("seconds"));
        Thread.sleep(1100);
        // After 1100 ms the first block has ended. The same burst blocks alice again, now for 600
        // seconds, worded as 10 minutes, so a repeat offence lasts longer than the configured 1000
        // ms.
        assertEquals(3, rajada(4, "alice", Message.Type.chat));
        assertFalse(passa(mensagem("alice", Message.Type.chat, "oi")));
        assertEquals("600", aviso(1).attributeValue("seconds"));
        assertEquals("⚠️ [JallaTix - Privado]: Estás bloqueado por spam durante 10 minutos.", aviso(1).getText());

        assertFalse(passa(mensagem("bruno", Message.Type.chat, "x".repeat(11))));
        // Eleven characters exceed the limit of 10. Each placeholder is filled: the bare JID, the
        // user, the domain, "0 segundos" and 10. The text has no "⚠️ [JallaTix" prefix, so that
        // prefix comes from the default template.
        assertEquals("bruno@localhost|bruno|localhost|0 segundos|10", aviso(2).getText());
    }
}
