/*
 * Unchecked exception for skin loading failures, declared by SkinService.loadSkinMojang.
 */
package net.drasavel.core.api;

public class SkinException extends RuntimeException {

    public SkinException() {
    }

    public SkinException(String message) {
        super(message);
    }
}
