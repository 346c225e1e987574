/*
 * Holds the buttons of one keyboard section in the order they were added.
 */
package su.selromex.botapi.utility.keyboard;

import com.google.common.collect.Lists;

import java.util.List;

public class KeyboardSection {

    private List<KeyboardButton> buttons = Lists.newArrayList();

    public void addButton(KeyboardButton button) {
        buttons.add(button);
    }

    /**
     * Returns the live list rather than a copy, so buttons added through it also end up in the
     * section.
     */
    public List<KeyboardButton> getButtons() {
        return buttons;
    }
}
