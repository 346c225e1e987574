/*
 * Lombok-generated data carrier with no logic; fields are set through the constructor or setters.
 */
package net.drasavel.bungee.service.utils.bot.objects;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BotLink {

    private int user;
    private String socialMedia;
    private long socialId;
    private String code;
    private long expire;

}
