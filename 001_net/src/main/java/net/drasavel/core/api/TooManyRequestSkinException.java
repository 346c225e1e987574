/*
 * SkinException subtype for skin requests refused as too many, so callers can catch that case
 * separately.
 */
package net.drasavel.core.api;

public class TooManyRequestSkinException extends SkinException {

    public TooManyRequestSkinException() {
    }

    public TooManyRequestSkinException(String message) {
        super(message);
    }
}
