/*
 * Mutable button holding the label, payload string and color that KeyboardBuilder reads when
 * serializing.
 */
package su.selromex.botapi.utility.keyboard;

import lombok.Data;

@Data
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
