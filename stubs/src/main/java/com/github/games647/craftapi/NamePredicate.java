// Stand-in for com.github.games647.craftapi.NamePredicate (craftapi is served by no registry), written for this
// project with only the member the code calls: whether a text is a valid Minecraft player name.
package com.github.games647.craftapi;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class NamePredicate implements Predicate<String> {
    // 2..16 letters, digits or underscores, as Mojang accepts for an account name
    private static final Pattern VALID_NAME = Pattern.compile("^\\w{2,16}$");

    @Override
    public boolean test(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }
}
