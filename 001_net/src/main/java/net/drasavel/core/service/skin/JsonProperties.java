/*
 * Gson target for one entry of a profile's properties array: its signature and value.
 */
package net.drasavel.core.service.skin;

public class JsonProperties {

    private String signature;
    private String value;

    public String getSignature() {
        return signature;
    }

    public String getValue() {
        return value;
    }
}
