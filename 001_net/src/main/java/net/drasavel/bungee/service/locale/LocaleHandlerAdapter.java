/*
 * Netty outbound handler that rewrites outgoing chat packets whose JSON starts with a "key:" text.
 * The text is replaced with the message resolved for the session's current language, and all other
 * packets pass through unchanged. A failed translation is logged and the original packet is still
 * written.
 */
package net.drasavel.bungee.service.locale;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.Message;
import net.drasavel.core.util.ChatComponentUtils;

public class LocaleHandlerAdapter extends ChannelOutboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(LocaleHandlerAdapter.class.getName());
    private final Session session;

    public LocaleHandlerAdapter(Session session) {
        this.session = session;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        try {
            if (msg instanceof net.md_5.bungee.protocol.packet.Chat) {
                String json = ((net.md_5.bungee.protocol.packet.Chat) msg).getMessage();
                if (json.startsWith("{\"text\":\"key:")) {
                    // Index 9 skips the nine characters {"text":" and the end index drops the
                    // closing "}, so {"text":"key:abc"} yields key:abc, prefix included.
                    String mbl = json.substring(9, json.length() - 2);
                    ((net.md_5.bungee.protocol.packet.Chat) msg).setMessage(ChatComponentUtils.textToJson(Message.executeMBL(mbl, session.getLang())));
                }
            }
        }catch (Exception e) {
            log.severe("Ошибка при локализации ");
            e.printStackTrace();
        }finally {
            // This runs in finally so the packet is forwarded whether or not translation
            // succeeded; skipping it would drop the message and leave its promise incomplete.
            super.write(ctx, msg, promise);
        }
    }

}
