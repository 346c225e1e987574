/*
 * Overrides BungeeCord's QueryHandler packet handling so UDP query replies report the network-wide
 * or fake online count. Each packet goes through channelRead0, which logs any failure, into
 * handleMessage, which checks the two-byte header and then branches on the type byte. A handshake
 * stores a random challenge token per sender address in a short-lived cache. A later stat request
 * must echo that token before a short or full answer is built from the listener, MotdService and
 * the proxy's player list. Every reply field is written as a zero-terminated string through
 * writeString and writeNumber.
 */
package net.drasavel.bungee.service.motd;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.drasavel.core.api.BukkitServerService;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.query.QueryHandler;

/**
 * Замена QueryHandler бунжи (протокол GameSpy4, по нему топы серверов узнают онлайн):
 * отвечает онлайном всей сети (или фейк онлайном) с множителем для топов и максимальным онлайном из MotdService.
 */
public class InjectQueryHandler extends QueryHandler {

    private final MotdService motdService;
    private final ProxyServer bungee;
    private final BukkitServerService serverService;
    private final ListenerInfo listener;

    private final Random random = new Random();
    /**
     * Tokens live 30 seconds after the handshake wrote them. A new handshake from the same address
     * replaces the old token, so a stat request must follow its handshake within that window.
     */
    private final Cache<InetAddress, Integer> sessions = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    public InjectQueryHandler(MotdService motdService, ProxyServer bungee, BukkitServerService serverService, ListenerInfo listener) {
        super(bungee, listener);
        this.motdService = motdService;
        this.bungee = bungee;
        this.serverService = serverService;
        this.listener = listener;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
        // Catching Throwable keeps one malformed or rejected packet from propagating down the
        // pipeline; it only costs a logged warning naming the sender.
        try {
            handleMessage(ctx, msg);
        } catch (Throwable t) {
            bungee.getLogger().log(Level.WARNING, "Ошибка обработки query пакета от " + msg.sender(), t);
        }
    }

    private void handleMessage(ChannelHandlerContext ctx, DatagramPacket msg) {
        ByteBuf in = msg.content();
        if (in.readUnsignedByte() != 0xFE || in.readUnsignedByte() != 0xFD) {
            bungee.getLogger().log(Level.WARNING, "Query - неверный заголовок пакета от {0}", msg.sender());
            return;
        }

        byte type = in.readByte();
        int sessionId = in.readInt();
        ByteBuf out = ctx.alloc().buffer();

        if (type == 0x09) {
            // рукопожатие: выдаем токен
            out.writeByte(0x09);
            out.writeInt(sessionId);

            int challengeToken = random.nextInt();
            sessions.put(msg.sender().getAddress(), challengeToken);

            writeNumber(out, challengeToken);
        } else if (type == 0x00) {
            int challengeToken;
            try {
                // A stat packet too short to carry a token throws here, and the reply buffer is
                // released first so it does not leak.
                challengeToken = in.readInt();
            } catch (IndexOutOfBoundsException e) {
                out.release();
                throw e;
            }
            Integer token = sessions.getIfPresent(msg.sender().getAddress());
            // The echoed token must equal the one cached for this address, so an expired or never
            // issued token rejects the request.
            if (token == null || token != challengeToken) {
                out.release();
                throw new IllegalStateException("нет query сессии для " + msg.sender());
            }

            out.writeByte(0x00);
            out.writeInt(sessionId);

            int online = getOnline();
            int maxOnline = motdService.getOnlineMax();

            // The answer form depends only on what remains after the token: nothing gives the
            // short form, exactly four more bytes give the full key-value form, and anything else
            // is rejected.
            if (in.readableBytes() == 0) {
                // короткий ответ
                writeString(out, listener.getMotd());
                writeString(out, "SMP");
                writeString(out, "BungeeCord_Proxy");
                writeNumber(out, online);
                writeNumber(out, maxOnline);
                out.writeShortLE(listener.getHost().getPort());
                writeString(out, listener.getHost().getHostString());
            } else if (in.readableBytes() == 4) {
                // полный ответ
                out.writeBytes(new byte[]{0x73, 0x70, 0x6C, 0x69, 0x74, 0x6E, 0x75, 0x6D, 0x00, (byte) 0x80, 0x00});

                Map<String, String> data = new LinkedHashMap<>();
                data.put("hostname", listener.getMotd());
                data.put("gametype", "SMP");
                data.put("game_id", "MINECRAFT");
                data.put("version", bungee.getGameVersion());
                data.put("plugins", "");
                data.put("map", "BungeeCord_Proxy");
                data.put("numplayers", Integer.toString(online));
                data.put("maxplayers", Integer.toString(maxOnline));
                data.put("hostport", Integer.toString(listener.getHost().getPort()));
                data.put("hostip", listener.getHost().getHostString());

                for (Map.Entry<String, String> entry : data.entrySet()) {
                    writeString(out, entry.getKey());
                    writeString(out, entry.getValue());
                }
                // A zero byte after the last pair ends the key-value section; the player section
                // that follows ends the same way.
                out.writeByte(0x00);

                writeString(out, "\01player_\00");
                // Names come from the players on this proxy only, not from the network-wide or
                // fake count reported as numplayers.
                for (ProxiedPlayer player : bungee.getPlayers()) {
                    writeString(out, player.getName());
                }
                out.writeByte(0x00);
            } else {
                out.release();
                throw new IllegalStateException("неверный запрос данных в query пакете");
            }
        } else {
            out.release();
            return;
        }

        ctx.writeAndFlush(new DatagramPacket(out, msg.sender()));
    }

    /**
     * Онлайн всей сети (или фейк онлайн), умноженный на множитель для топов
     */
    private int getOnline() {
        // Example: with fake online off, 200 players across the network and a multiplier of 1.5,
        // the reported count is 300. The cast cuts any fraction toward zero.
        int online = motdService.isEnableFakeOnline() ? motdService.getFakeOnline() : serverService.getGlobalOnline();
        return (int) (online * motdService.getOnlineMultiplierQuery());
    }

    private static void writeNumber(ByteBuf buf, int number) {
        writeString(buf, Integer.toString(number));
    }

    /**
     * Each char is written as one byte and a zero byte ends the string, so writeNumber(out, 42)
     * emits the bytes for '4', '2' and then 0.
     */
    private static void writeString(ByteBuf buf, String text) {
        for (char c : text.toCharArray()) {
            buf.writeByte(c);
        }
        buf.writeByte(0x00);
    }
}
