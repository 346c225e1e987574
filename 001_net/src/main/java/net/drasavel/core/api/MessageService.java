package net.drasavel.core.api;

import org.jetbrains.annotations.Nullable;

/**
 * Сервис локализации сообщений
 */
public interface MessageService {

    /**
     * @param key ключ
     * @param lang язык
     * @param defaultValue значение по умолчанию
     * @return полученный результат или defaultValue, если оно не найдено
     */
    String getTranslationOrDefault(String key, Lang lang, @Nullable String defaultValue);

    /**
     * Проверяет, существует ли такой ключ перевода
     */
    boolean containsKey(String key);

    /**
     * Выполняет mbl ключ
     *
     * @param mbl mbl ключ
     * @param lang язык
     * @return сообщение с подставленными переменными
     * @see Message#generateMBL(String, String, String...)
     */
    String executeMBL(String mbl, Lang lang);
}
