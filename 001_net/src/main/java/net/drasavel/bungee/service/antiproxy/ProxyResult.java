package net.drasavel.bungee.service.antiproxy;

/**
 * Результат проверки айпи на прокси для кеша: найден ли прокси и когда проверяли (мс).
 */
public class ProxyResult {

    private final boolean result;
    /**
     * Milliseconds as supplied by the caller. This class does not interpret the value.
     */
    private final long time;

    public ProxyResult(boolean result, long time) {
        this.result = result;
        this.time = time;
    }

    public boolean isResult() {
        return result;
    }

    public long getTime() {
        return time;
    }
}
