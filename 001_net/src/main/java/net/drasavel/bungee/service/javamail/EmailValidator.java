/*
 * Checks email addresses against a simple pattern and extracts the second-level domain name.
 */
package net.drasavel.bungee.service.javamail;

import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}$");

    public static boolean validate(String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Имя домена почты без зоны и поддоменов: ivan@mail.yandex.ru -> yandex
     */
    public static String getDomainName(String email) {
        String[] parts = email.substring(email.indexOf('@') + 1).split("\\.");
        return parts[parts.length - 2].toLowerCase();
    }

}
