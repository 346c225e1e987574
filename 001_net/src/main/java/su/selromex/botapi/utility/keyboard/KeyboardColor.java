/*
 * Button colors in their JSON spelling.
 */
package su.selromex.botapi.utility.keyboard;

public enum KeyboardColor {

    PRIMARY, SECONDARY, NEGATIVE, POSITIVE;

    /**
     * For example, POSITIVE becomes "positive".
     */
    public String toJSONFormat() {
        return this.name().toLowerCase();
    }

}
