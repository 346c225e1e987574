/*
 * Fixed table pairing each lowercase group string with its role ID list, in the same shape as
 * ENDiscordRoles. Within each staff line, every tier (new, base, plus, main, or 1 to 4) carries an
 * identical list, so the tier changes only the group string, never the IDs. getGroup and
 * getRoleIds expose both values.
 */
package net.drasavel.bungee.service.utils.bot.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum RUDiscordRoles {

    PRO("pro", Collections.singletonList(907140706324336660L)),
    GURU("guru", Collections.singletonList(907140868052496434L)),
    MASTER("master", Collections.singletonList(907141015784271914L)),
    LEGEND("legend", Collections.singletonList(907141106578382888L)),
    YOUTUBE("youtube", Collections.singletonList(907141230406811729L)),

    // Состав технической поддержки
    HELPERNEW("helpernew", Collections.singletonList(755794753353678928L)),
    HELPER("helper", Collections.singletonList(755794753353678928L)),
    HELPERPLUS("helperplus", Collections.singletonList(755794753353678928L)),
    HELPERMIAN("helpermain", Collections.singletonList(755794753353678928L)),

    // Состав модерации
    MODERATORNEW("moderatornew", Collections.singletonList(907141015784271914L)),
    MODERATOR("moderator", Collections.singletonList(907141015784271914L)),
    MODERATORPLUS("moderatorplus", Collections.singletonList(907141015784271914L)),
    MODERATORMAIN("moderatormain", Collections.singletonList(907141015784271914L)),

    // Состав строителей
    BUILDERNEW("buildernew", Collections.singletonList(705290632205303830L)),
    BUILDER("builder", Collections.singletonList(705290632205303830L)),
    BUILDERPLUS("builderplus", Collections.singletonList(705290632205303830L)),
    BUILDERMAIN("buildermain", Collections.singletonList(705290632205303830L)),

    // Состав тестировщиков
    TESTERNEW("testernew", Collections.singletonList(914938192145285210L)),
    TESTER("tester", Collections.singletonList(914938192145285210L)),
    TESTERPLUS("testerplus", Collections.singletonList(914938192145285210L)),
    TESTERMAIN("testermain", Collections.singletonList(914938192145285210L)),

    // Состав smm
    SMM1("smm1", Arrays.asList(543890404760879165L, 443781195461820437L)),
    SMM2("smm2", Arrays.asList(543890404760879165L, 443781195461820437L)),
    SMM3("smm3", Arrays.asList(543890404760879165L, 443781195461820437L)),
    SMM4("smm4", Arrays.asList(543890404760879165L, 443781195461820437L)),

    // Состав экономиста
    ECONOMIST("economist", Arrays.asList(443793082752827392L, 443781195461820437L)),

    // Состав переводчика
    TRANSLATOR("translator", Arrays.asList(410099951222128641L, 443781195461820437L));

    private final String group;
    /**
     * Callers share these list instances: Arrays.asList rows allow set, which would change the
     * constant for every reader, while singletonList rows reject all changes.
     */
    private final List<Long> roleIds;

    RUDiscordRoles(String group, List<Long> roleIds) {
        this.group = group;
        this.roleIds = roleIds;
    }

    /**
     * Several constants share one ID list, so an ID does not lead back to a single group; match on
     * this string instead.
     */
    public String getGroup() {
        return group;
    }

    public List<Long> getRoleIds() {
        return roleIds;
    }
}
