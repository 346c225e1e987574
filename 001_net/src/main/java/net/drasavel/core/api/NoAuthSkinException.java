package net.drasavel.core.api;

/**
 * Исключение возникает, когда игрок не авторизован на сервере авторизации
 */
public class NoAuthSkinException extends SkinException {

    public NoAuthSkinException(String message) {
        super(message);
    }

    /**
     * Leaves the message null; handlers can rely only on the exception type.
     */
    public NoAuthSkinException() {
    }

}
