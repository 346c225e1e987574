package net.drasavel.bungee.api;

/**
 * Прерывает выполнение команды, отправителю уже сообщили причину
 */
public class CommandException extends RuntimeException {

    public CommandException() {
        // With no stack trace and no suppression, the exception is cheap to throw for control
        // flow.
        super(null, null, false, false);
    }

    public CommandException(String message) {
        super(message, null, false, false);
    }
}
