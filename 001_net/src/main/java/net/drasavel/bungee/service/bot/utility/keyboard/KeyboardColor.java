/*
 * Button colors; each is written as its lowercase name, so POSITIVE becomes "positive".
 */
package net.drasavel.bungee.service.bot.utility.keyboard;

public enum KeyboardColor {

    PRIMARY,
    SECONDARY,
    NEGATIVE,
    POSITIVE;

    public String toJSONFormat(){
        return name().toLowerCase();
    }
}
