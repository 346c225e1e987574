// Stand-in for the BungeeCord proxy class net.md_5.bungee.netty.ChannelWrapper (not the real proxy), written for
// this project: wraps a connection's netty channel. The channel here is an EmbeddedChannel, which is
// single-threaded, so every pipeline operation runs under this wrapper's lock (plugins write from many threads).
package net.md_5.bungee.netty;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

public class ChannelWrapper {
    private final Channel ch;
    private volatile SocketAddress remoteAddress;
    private volatile boolean closed;

    public ChannelWrapper(Channel ch, SocketAddress remoteAddress) {
        this.ch = ch;
        this.remoteAddress = remoteAddress;
    }

    public Channel getHandle() {
        return ch;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /** Sends a packet out to the client: through the pipeline's outbound handlers, then flushed. */
    public synchronized void write(Object packet) {
        if (isClosed()) {
            ReferenceCountUtil.release(packet);
            return;
        }
        ch.writeAndFlush(packet, ch.voidPromise());
    }

    /** Hands a message in from the client, as the frame and packet decoders would. */
    public synchronized void writeInbound(Object message) {
        if (isClosed()) {
            ReferenceCountUtil.release(message);
            return;
        }
        if (ch instanceof EmbeddedChannel) {
            EmbeddedChannel embedded = (EmbeddedChannel) ch;
            embedded.writeInbound(message);
            embedded.releaseInbound();
        } else {
            ch.pipeline().fireChannelRead(message);
        }
    }

    public boolean isClosed() {
        return closed || !ch.isOpen();
    }

    /**
     * The same as isClosed here, because delayedClose closes at once and leaves no separate
     * closing state.
     */
    public boolean isClosing() {
        return isClosed();
    }

    public void close() {
        close(null);
    }

    /** Sends {@code packet} (a Kick, say) if given, then closes the channel. */
    public synchronized void close(Object packet) {
        if (closed) {
            ReferenceCountUtil.release(packet);
            return;
        }
        closed = true;
        if (packet != null && ch.isActive()) {
            ch.writeAndFlush(packet, ch.voidPromise());
        }
        ch.close();
        if (ch instanceof EmbeddedChannel) {
            ((EmbeddedChannel) ch).releaseOutbound();
        }
    }

    /**
     * Closes at once, unlike BungeeCord, which marks the wrapper closing and closes it after a
     * short delay.
     */
    public void delayedClose(Object packet) {
        close(packet);
    }
}
