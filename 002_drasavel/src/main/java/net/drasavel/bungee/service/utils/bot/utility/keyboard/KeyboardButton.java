/*
 * Holds one keyboard button: its label, payload string and color. Lombok generates getters,
 * setters, equals/hashCode and toString, and KeyboardBuilder reads all three fields when
 * serializing.
 */
package net.drasavel.bungee.service.utils.bot.utility.keyboard;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class KeyboardButton {

    private String label;
    private String payLoad;
    private KeyboardColor keyboardColor;

    public KeyboardButton(String label, String payLoad, KeyboardColor keyboardColor) {
        this.label = label;
        this.payLoad = payLoad;
        this.keyboardColor = keyboardColor;
    }
}
