/*
 * Mutable button data with Lombok getters, setters, equality and toString; the generated
 * constructor takes label, payLoad and keyboardColor in that order.
 */
package net.drasavel.bungee.service.bot.utility.keyboard;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter(AccessLevel.PUBLIC)
public class KeyboardButton {

    @Setter
    private String label;
    @Setter
    private String payLoad;
    @Setter
    private KeyboardColor keyboardColor;

}
