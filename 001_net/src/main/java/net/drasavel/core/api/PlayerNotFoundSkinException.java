package net.drasavel.core.api;

/**
 * Исключение возникает, когда игрок не играющий на сервере авторизации
 */
public class PlayerNotFoundSkinException extends SkinException {

    public PlayerNotFoundSkinException(String message) {
        super(message);
    }

    /**
     * Leaves the message null; handlers can rely only on the exception type.
     */
    public PlayerNotFoundSkinException() {
    }

}
