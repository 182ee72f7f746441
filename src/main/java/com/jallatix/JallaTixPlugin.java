/*
 * Rejects incoming chat and groupchat messages from a user who sends too many within a short
 * window or whose body is over a length limit, acting as an Openfire plugin that is also its own
 * packet interceptor. interceptPacket filters by packet kind. processarValidacao then checks an
 * active block, the rate and the length in turn, and throws PacketRejectedException to drop the
 * message, calling enviarIqAviso to tell the sender. Two parallel sets of per-user maps keep
 * private and room counters apart. Settings come from config.properties in the plugin directory,
 * which is written with defaults when absent, read once at start and then every 15 seconds by a
 * scheduler thread.
 */
package com.jallatix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.dom4j.Element;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketInterceptor;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

/**
 * The per-user maps are keyed by the JID node alone. The setting fields are replaced on each
 * reload while interceptor threads read them.
 */
public class JallaTixPlugin implements Plugin, PacketInterceptor {
    private static final Logger Log = LoggerFactory.getLogger(JallaTixPlugin.class);
    private InterceptorManager interceptorManager;

    // Controlo de Tempo para Chat Privado
    private final Map<String, Long> chatLastTime = new ConcurrentHashMap<>();
    /**
     * Messages accepted inside the current window. It is reset to 1 when a message comes after the
     * window has passed, and removed when a block is applied.
     */
    private final Map<String, Integer> chatCount = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time until which every message from the user is rejected. An entry is
     * removed only when the user's next message arrives after that time.
     */
    private final Map<String, Long> chatBlockUntil = new ConcurrentHashMap<>();
    /**
     * Number of blocks the user has received. Nothing in this class lowers or removes these
     * entries, so from the second block on the repeat duration applies.
     */
    private final Map<String, Integer> chatViolations = new ConcurrentHashMap<>();
    /**
     * Time of the last warning IQ, cleared together with the block entry.
     */
    private final Map<String, Long> chatLastWarningTime = new ConcurrentHashMap<>();

    // Controlo de Tempo para Groupchat (Salas)
    private final Map<String, Long> groupLastTime = new ConcurrentHashMap<>();
    /**
     * Same roles as the chat maps, kept separate so private and room traffic are counted and
     * blocked independently.
     */
    private final Map<String, Integer> groupCount = new ConcurrentHashMap<>();
    private final Map<String, Long> groupBlockUntil = new ConcurrentHashMap<>();
    private final Map<String, Integer> groupViolations = new ConcurrentHashMap<>();
    private final Map<String, Long> groupLastWarningTime = new ConcurrentHashMap<>();

    /**
     * Set in initializePlugin before the first load, since the reload runnable dereferences it.
     */
    private File configFile;
    private Properties props = new Properties();
    /**
     * A single thread, so two reloads never run at once.
     */
    private ScheduledExecutorService scheduler;

    // Configurações Globais
    private boolean enabled = true;

    // Configurações Privadas (1-para-1)
    private boolean protectChat = true;
    /**
     * These defaults match the values written to a new config file and the fallbacks used when a
     * key is missing, so a change to one belongs in all three places.
     */
    private int chatMaxMessages = 3;
    /**
     * A message counts toward the burst only if it arrives less than this many milliseconds after
     * the previous accepted one.
     */
    private long chatTimeWindowMs = 1000;
    private long chatBlockDurationMs = 5000;
    /**
     * Used instead of chatBlockDurationMs from the user's second block onward.
     */
    private long chatRepeatBlockDurationMs = 600000;
    private boolean chatLengthEnabled = true;
    /**
     * Compared with String.length(), which counts UTF-16 code units, so an emoji outside the basic
     * plane counts as two.
     */
    private int chatMaxLength = 1000;
    /**
     * enviarIqAviso replaces the placeholders {time}, {jid}, {username}, {domain} and
     * {max_length}.
     */
    private String chatWarningText = "⚠️ [JallaTix - Privado]: Estás bloqueado por spam durante {time}.";
    private String chatLengthWarningText = "⚠️ [JallaTix - Privado]: A tua mensagem excede o limite de {max_length} caracteres.";

    // Configurações de Salas (Groupchat MUC)
    private boolean protectGroupChat = true;
    private int groupMaxMessages = 5;
    private long groupTimeWindowMs = 1500;
    private long groupBlockDurationMs = 10000;
    private long groupRepeatBlockDurationMs = 600000;
    private boolean groupLengthEnabled = true;
    private int groupMaxLength = 1000;
    private String groupWarningText = "⚠️ [JallaTix - Sala]: Estás bloqueado por spam na sala durante {time}.";
    private String groupLengthWarningText = "⚠️ [JallaTix - Sala]: A tua mensagem excede o limite de {max_length} caracteres.";

    @Override
    public void initializePlugin(PluginManager manager, File pluginDirectory) {
        interceptorManager = InterceptorManager.getInstance();
        // The interceptor is registered before the config is read, so until then the fields hold
        // their in-code defaults.
        interceptorManager.addInterceptor(this);

        this.configFile = new File(pluginDirectory, "config.properties");
        // Loads on the calling thread so settings from the file apply at once, rather than after
        // the first scheduled run 15 seconds later.
        criarOuCarregarConfig();

        // Timer de auto-reload ativo a cada 15 segundos
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The reload runnable catches its own exceptions, which keeps this fixed-rate task
        // scheduled; an uncaught exception would cancel all later runs.
        scheduler.scheduleAtFixedRate(criarOuCarregarConfigRunnable(), 15, 15, TimeUnit.SECONDS);
    }

    @Override
    public void destroyPlugin() {
        // Either field is still null if initializePlugin did not get as far as setting it.
        if (interceptorManager != null) {
            interceptorManager.removeInterceptor(this);
        }
        if (scheduler != null) {
            // With the default policy, shutdown lets a reload that is already running finish and
            // cancels the later periodic runs.
            scheduler.shutdown();
        }
    }

    private void criarOuCarregarConfig() {
        criarOuCarregarConfigRunnable().run();
    }

    private Runnable criarOuCarregarConfigRunnable() {
        // Each run creates the file if it is missing and then reads it back, so a new file is
        // parsed exactly like an edited one.
        return () -> {
            try {
                if (!configFile.exists()) {
                    // The result of mkdirs is not checked. A failure surfaces as an exception when
                    // the stream below is opened, and the catch logs it.
                    configFile.getParentFile().mkdirs();

                    try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8))) {
                        out.write("# =====================================================================\n");
                        out.write("# Configuracoes Globais e Independentes do JallaTix\n");
                        out.write("# =====================================================================\n\n");
                        out.write("# Ativa ou desativa o plugin por completo (true/false)\n");
                        out.write("enabled=true\n\n");

                        out.write("# ---------------------------------------------------------------------\n");
                        out.write("# 1. Protecao de Chat Privado (1-para-1)\n");
                        out.write("# ---------------------------------------------------------------------\n");
                        out.write("chat.enabled=true\n");
                        out.write("chat.max-messages=3\n");
                        out.write("chat.time-window-ms=1000\n");
                        out.write("chat.block-duration-ms=5000\n");
                        out.write("chat.repeat-block-duration-ms=600000\n");
                        out.write("chat.length-enabled=true\n");
                        out.write("chat.max-length=1000\n");
                        out.write("chat.warning-message=⚠️ [JallaTix - Privado]: Estás bloqueado por spam durante {time}.\n");
                        out.write("chat.length-warning-message=⚠️ [JallaTix - Privado]: A tua mensagem excede o limite de {max_length} caracteres.\n\n");

                        out.write("# ---------------------------------------------------------------------\n");
                        out.write("# 2. Protecao de Groupchat (Salas / MUC)\n");
                        out.write("# ---------------------------------------------------------------------\n");
                        out.write("groupchat.enabled=true\n");
                        out.write("groupchat.max-messages=5\n");
                        out.write("groupchat.time-window-ms=1500\n");
                        out.write("groupchat.block-duration-ms=10000\n");
                        out.write("groupchat.repeat-block-duration-ms=600000\n");
                        out.write("groupchat.length-enabled=true\n");
                        out.write("groupchat.max-length=1000\n");
                        out.write("groupchat.warning-message=⚠️ [JallaTix - Sala]: Estás bloqueado por spam na sala durante {time}.\n");
                        out.write("groupchat.length-warning-message=⚠️ [JallaTix - Sala]: A tua mensagem excede o limite de {max_length} caracteres.\n");
                    }
                }

                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
                    // The same Properties object is reused across reloads, so it is cleared first.
                    // A key deleted from the file returns to its default.
                    props.clear();
                    // Properties.load(Reader) takes the characters as given, so the UTF-8 reader
                    // lets the file hold accented text and emoji without escapes.
                    props.load(in);
                }

                // Carregamento Global
                this.enabled = Boolean.parseBoolean(props.getProperty("enabled", "true"));

                // Carregamento Chat Privado
                this.protectChat = Boolean.parseBoolean(props.getProperty("chat.enabled", "true"));
                // Numbers go through lerNumero, so one bad value falls back to its default without
                // aborting the other keys. Booleans use Boolean.parseBoolean, where any text
                // except "true" (in any case) gives false.
                this.chatMaxMessages = lerNumero("chat.max-messages", "3", Integer::parseInt);
                this.chatTimeWindowMs = lerNumero("chat.time-window-ms", "1000", Long::parseLong);
                this.chatBlockDurationMs = lerNumero("chat.block-duration-ms", "5000", Long::parseLong);
                this.chatRepeatBlockDurationMs = lerNumero("chat.repeat-block-duration-ms", "600000", Long::parseLong);
                this.chatLengthEnabled = Boolean.parseBoolean(props.getProperty("chat.length-enabled", "true"));
                this.chatMaxLength = lerNumero("chat.max-length", "1000", Integer::parseInt);
                // Strings are taken as written, so an empty value gives an empty warning text
                // rather than the default.
                this.chatWarningText = props.getProperty("chat.warning-message", "⚠️ [JallaTix - Privado]: Estás bloqueado por spam durante {time}.");
                this.chatLengthWarningText = props.getProperty("chat.length-warning-message", "⚠️ [JallaTix - Privado]: A tua mensagem excede o limite de {max_length} caracteres.");

                // Carregamento Salas Groupchat
                this.protectGroupChat = Boolean.parseBoolean(props.getProperty("groupchat.enabled", "true"));
                this.groupMaxMessages = lerNumero("groupchat.max-messages", "5", Integer::parseInt);
                this.groupTimeWindowMs = lerNumero("groupchat.time-window-ms", "1500", Long::parseLong);
                this.groupBlockDurationMs = lerNumero("groupchat.block-duration-ms", "10000", Long::parseLong);
                this.groupRepeatBlockDurationMs = lerNumero("groupchat.repeat-block-duration-ms", "600000", Long::parseLong);
                this.groupLengthEnabled = Boolean.parseBoolean(props.getProperty("groupchat.length-enabled", "true"));
                this.groupMaxLength = lerNumero("groupchat.max-length", "1000", Integer::parseInt);
                this.groupWarningText = props.getProperty("groupchat.warning-message", "⚠️ [JallaTix - Sala]: Estás bloqueado por spam na sala durante {time}.");
                this.groupLengthWarningText = props.getProperty("groupchat.length-warning-message", "⚠️ [JallaTix - Sala]: A tua mensagem excede o limite de {max_length} caracteres.");

            } catch (Exception ex) {
                // Any other failure, such as an I/O error, ends the run here. Fields already
                // assigned in this run keep their new values and the rest keep their previous
                // ones.
                Log.error("[JallaTix] Erro ao carregar config.properties", ex);
            }
        };
    }

    /**
     * Reads one numeric setting. A value that doesn't parse is logged and the key takes its
     * default, as if it were removed, so the rest of the file still loads.
     */
    private <T> T lerNumero(String chave, String padrao, Function<String, T> conversor) {
        try {
            // The default string goes through the same converter, so it must itself be a valid
            // number.
            return conversor.apply(props.getProperty(chave, padrao));
        } catch (NumberFormatException ex) {
            Log.error("[JallaTix] Valor inválido para " + chave + " em config.properties, usado o valor por omissão " + padrao);
            return conversor.apply(padrao);
        }
    }

    @Override
    public void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed) throws PacketRejectedException {
        // Openfire calls interceptors before and after a packet is processed. Filtering on
        // processed keeps each message from being counted twice, and only packets coming in from a
        // session are checked.
        if (!enabled || !incoming || processed || !(packet instanceof Message)) {
            return;
        }

        Message msg = (Message) packet;
        Message.Type type = msg.getType();

        // A missing type attribute is handled as private chat (getType() reports it as normal).
        // Normal, headline and error messages pass without any check.
        boolean isChat = (type == Message.Type.chat || msg.getElement().attribute("type") == null);
        boolean isGroupChat = (type == Message.Type.groupchat);

        if (isChat) {
            // When one kind is switched off its maps are left as they are, so a block that has not
            // yet expired applies again if the kind is switched back on.
            if (!protectChat) return;
            processarValidacao(packet, msg, true);
        } else if (isGroupChat) {
            if (!protectGroupChat) return;
            processarValidacao(packet, msg, false);
        }
    }

    /**
     * Checks run in this order: an active block, then the rate, then the length. The first failure
     * throws PacketRejectedException, which drops the message. Checks run one at a time, so two
     * sessions of the same user can't interleave their counter and block updates.
     */
    private synchronized void processarValidacao(Packet packet, Message msg, boolean isChatType) throws PacketRejectedException {
        JID senderJid = msg.getFrom();
        // Packets with no sender, or with a sender that has no node part such as a bare domain,
        // are never limited.
        if (senderJid == null) return;

        String username = senderJid.getNode();
        if (username == null) return;

        // Null for messages without a body, such as chat state notifications. Those still count
        // toward the rate.
        String body = msg.getBody();
        long now = System.currentTimeMillis();

        // Resolve os contadores operacionais consoante o tipo de mensagem
        Map<String, Long> blockMap = isChatType ? chatBlockUntil : groupBlockUntil;
        // Picking the maps and limits up front lets the three checks below run the same code for
        // both kinds.
        Map<String, Long> lastTimeMap = isChatType ? chatLastTime : groupLastTime;
        Map<String, Integer> countMap = isChatType ? chatCount : groupCount;
        Map<String, Integer> violationMap = isChatType ? chatViolations : groupViolations;
        Map<String, Long> lastWarningMap = isChatType ? chatLastWarningTime : groupLastWarningTime;

        int maxMsg = isChatType ? chatMaxMessages : groupMaxMessages;
        long timeWindow = isChatType ? chatTimeWindowMs : groupTimeWindowMs;
        long blockDuration = isChatType ? chatBlockDurationMs : groupBlockDurationMs;
        long repeatDuration = isChatType ? chatRepeatBlockDurationMs : groupRepeatBlockDurationMs;
        String warningMsg = isChatType ? chatWarningText : groupWarningText;
        // Names of the warning IQ's child element, so a client can tell a flood warning from a
        // length warning, and private from room.
        String floodAlertName = isChatType ? "chat-spam-alert" : "group-spam-alert";

        boolean lengthEnabled = isChatType ? chatLengthEnabled : groupLengthEnabled;
        int maxLength = isChatType ? chatMaxLength : groupMaxLength;
        String lengthWarning = isChatType ? chatLengthWarningText : groupLengthWarningText;
        String lengthAlertName = isChatType ? "chat-length-alert" : "group-length-alert";

        // 1. Verificar bloqueio global
        if (blockMap.containsKey(username)) {
            long unblockTime = blockMap.get(username);
            // Example with the chat default: blocked at 10000 ms for 5000 ms, a message at 14999
            // is rejected without a warning and does not extend the block. At 15000 the entry is
            // removed and the message is checked normally.
            if (now < unblockTime) {
                throw new PacketRejectedException("Flood ativo - Mensagem ignorada globalmente.");
            } else {
                blockMap.remove(username);
                // Clearing the warning time together with the block means the next block starts
                // with no recorded warning.
                lastWarningMap.remove(username);
            }
        }

        // 2. Validar Spam
        long lastTime = lastTimeMap.getOrDefault(username, 0L);
        // A first message has lastTime 0, so now minus 0 is far past any window and count starts
        // at 1.
        int count = countMap.getOrDefault(username, 0);

        // The window slides from the last accepted message, not from the first one in a burst.
        // With the chat defaults (3 messages, 1000 ms), messages at 0, 500 and 900 ms get counts
        // 1, 2 and 3 and pass. A fourth one within the window goes over the limit and is rejected.
        if (now - lastTime < timeWindow) {
            count++;
            if (count > maxMsg) {
                // Example with the chat defaults: the first flood gives violations 1 and a 5000 ms
                // block, and the next gives 2 and a 600000 ms block.
                int violations = violationMap.getOrDefault(username, 0) + 1;
                violationMap.put(username, violations);

                // Se já for reincidente, aplica o castigo de reincidência
                long duracaoCastigo = (violations > 1) ? repeatDuration : blockDuration;
                long unblockTime = now + duracaoCastigo;

                blockMap.put(username, unblockTime);
                // The last time is kept but the count is dropped, so the first message after the
                // block starts at count 1, whether or not it falls inside the window.
                countMap.remove(username);

                // Envia o aviso por IQ no máximo uma vez por período de castigo
                long lastWarnTime = lastWarningMap.getOrDefault(username, 0L);
                if (now - lastWarnTime > duracaoCastigo) {
                    lastWarningMap.put(username, now);
                    // maxLength is passed so that {max_length} also works in the flood text.
                    // enviarIqAviso catches its own errors, so the rejection below still happens
                    // if the warning fails.
                    enviarIqAviso(senderJid, warningMsg, floodAlertName, duracaoCastigo, maxLength);
                }

                Log.warn("[JallaTix] Flood detetado em " + (isChatType ? "Chat Privado" : "Sala") + " para o utilizador " + username + " (Castigo Global aplicado).");
                throw new PacketRejectedException("Flood detetado - Mensagem bloqueada.");
            }
        } else {
            count = 1;
        }

        // Only messages that pass the rate check get here. They update the window even if the
        // length check then rejects them, so overlong messages count toward flooding.
        lastTimeMap.put(username, now);
        countMap.put(username, count);

        // 3. Validar tamanho
        if (lengthEnabled && body != null && body.length() > maxLength) {
            // Tamanho de mensagem não tem tempo de castigo, envia 0
            enviarIqAviso(senderJid, lengthWarning, lengthAlertName, 0, maxLength);
            // A length rejection adds no violation and no block.
            throw new PacketRejectedException("Mensagem muito longa rejeitada.");
        }
    }

    private void enviarIqAviso(JID to, String customText, String elementName, long timeLeftMs, int maxLength) {
        try {
            String domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
            // Integer division: 5000 ms gives "5 segundos", 600000 ms gives 600 s and "10
            // minutos", 90000 ms gives "1 minutos", and the length warning's 0 gives "0 segundos".
            long segundosTotais = timeLeftMs / 1000;
            String tempoFormatado = (segundosTotais >= 60) ? (segundosTotais / 60) + " minutos" : segundosTotais + " segundos";

            // Each placeholder is replaced wherever it occurs, and placeholders absent from the
            // text are ignored.
            String textoFinal = customText
                    .replace("{jid}", to.toBareJID())
                    .replace("{username}", to.getNode() != null ? to.getNode() : "")
                    .replace("{domain}", domain)
                    .replace("{time}", tempoFormatado)
                    .replace("{max_length}", String.valueOf(maxLength));

            IQ iq = new IQ();
            iq.setTo(to);
            // The sender address is server@ followed by the server's XMPP domain.
            iq.setFrom("server@" + domain);
            // This class never reads the client's reply to this set IQ, because the interceptor
            // only handles Message packets.
            iq.setType(IQ.Type.set);

            // Cria o elemento XML com o nome dinâmico (ex: <chat-spam-alert>)
            Element childElement = iq.setChildElement(elementName, "urn:xmpp:jallatix:alert");

            // Se houver tempo de castigo, adiciona os segundos como atributo
            if (segundosTotais > 0) {
                // Left out for length warnings and for any duration under one second.
                childElement.addAttribute("seconds", String.valueOf(segundosTotais));
            }

            // Coloca o texto dentro do elemento
            childElement.setText(textoFinal);

            // Sent to the full JID the message came from, so only the sending resource gets the
            // warning.
            XMPPServer.getInstance().getPacketRouter().route(iq);
        } catch (Exception ex) {
            // Errors are only logged here, and the caller goes on to throw its rejection.
            Log.error("[JallaTix] Erro ao enviar IQ de aviso", ex);
        }
    }
}
