package net.drasavel.core.api;

/**
 * Вызывается после полной загрузки сервера и запуска.
 */
public final class AfterServerStartupEvent {
}
