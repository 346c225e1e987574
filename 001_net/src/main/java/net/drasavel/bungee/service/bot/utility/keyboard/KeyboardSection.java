/*
 * One keyboard row: a growing, ordered button list whose Lombok getter returns the live list that
 * KeyboardBuilder iterates.
 */
package net.drasavel.bungee.service.bot.utility.keyboard;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

@Getter(AccessLevel.PUBLIC)
public class KeyboardSection {

    private final List<KeyboardButton> buttons = Lists.newArrayList();

    public void addButton(KeyboardButton keyboardButton){
        this.buttons.add(keyboardButton);
    }
}
