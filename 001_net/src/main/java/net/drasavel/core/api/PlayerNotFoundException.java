package net.drasavel.core.api;

/**
 * Игрока с таким ником или id нет в базе
 */
public class PlayerNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message includes the given player.
     */
    public PlayerNotFoundException(String player) {
        super("Игрок не найден: " + player);
    }
}
