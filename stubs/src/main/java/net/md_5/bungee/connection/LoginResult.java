// Stand-in for the BungeeCord proxy class net.md_5.bungee.connection.LoginResult (not the real proxy), written for
// this project: a player's game profile (id, name, properties such as skin textures).
package net.md_5.bungee.connection;

import java.util.Arrays;

/**
 * This and Property lack equals and hashCode, so they compare by identity; BungeeCord's compare
 * field by field.
 */
public class LoginResult {
    private String id;
    private String name;
    private Property[] properties;

    public LoginResult(String id, String name, Property[] properties) {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Property[] getProperties() {
        return properties;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "LoginResult(id=" + id + ", name=" + name + ", properties=" + Arrays.toString(properties) + ")";
    }

    public static class Property {
        private String name;
        private String value;
        private String signature;

        public Property(String name, String value, String signature) {
            this.name = name;
            this.value = value;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        @Override
        public String toString() {
            return "Property(name=" + name + ", value=" + value + ", signature=" + signature + ")";
        }
    }
}
