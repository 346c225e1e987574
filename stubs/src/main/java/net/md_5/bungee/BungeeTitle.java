// Stand-in for the BungeeCord proxy class net.md_5.bungee.BungeeTitle (not the real proxy), written for this
// project: a title kept in plain fields; send(player) hands it to the player's sendTitle.
package net.md_5.bungee;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Each builder call stores its value and returns this; clear nulls the title, and reset nulls both
 * texts and sets all three times back to -1. Unlike the real class, which writes the title packets
 * itself, send passes this to the player's sendTitle.
 */
public class BungeeTitle implements Title {
    private BaseComponent[] title;
    private BaseComponent[] subtitle;
    private int fadeIn = -1;
    private int stay = -1;
    private int fadeOut = -1;
    private boolean clear;
    private boolean reset;

    @Override
    public Title title(BaseComponent text) {
        return title(new BaseComponent[]{text});
    }

    @Override
    public Title title(BaseComponent... text) {
        this.title = text;
        return this;
    }

    @Override
    public Title subTitle(BaseComponent text) {
        return subTitle(new BaseComponent[]{text});
    }

    @Override
    public Title subTitle(BaseComponent... text) {
        this.subtitle = text;
        return this;
    }

    @Override
    public Title fadeIn(int ticks) {
        this.fadeIn = ticks;
        return this;
    }

    @Override
    public Title stay(int ticks) {
        this.stay = ticks;
        return this;
    }

    @Override
    public Title fadeOut(int ticks) {
        this.fadeOut = ticks;
        return this;
    }

    @Override
    public Title clear() {
        this.clear = true;
        this.title = null;
        return this;
    }

    @Override
    public Title reset() {
        this.reset = true;
        this.title = null;
        this.subtitle = null;
        this.fadeIn = -1;
        this.stay = -1;
        this.fadeOut = -1;
        return this;
    }

    @Override
    public Title send(ProxiedPlayer player) {
        player.sendTitle(this);
        return this;
    }

    public BaseComponent[] getTitle() {
        return title;
    }

    public BaseComponent[] getSubtitle() {
        return subtitle;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getStay() {
        return stay;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public boolean isClear() {
        return clear;
    }

    public boolean isReset() {
        return reset;
    }
}
