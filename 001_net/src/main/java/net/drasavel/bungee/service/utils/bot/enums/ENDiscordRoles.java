/*
 * Fixed table pairing each lowercase group string with its list of role IDs, read through getGroup
 * and getRoleIds. Rows up to SUPPORT carry one ID each. Each MODER and PAINTER tier lists its own
 * ID first, then two IDs shared by its whole line.
 */
package net.drasavel.bungee.service.utils.bot.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ENDiscordRoles {

    PRO("pro", Collections.singletonList(678532570148896768L)),
    GURU("guru", Collections.singletonList(678532712293990431L)),
    MASTER("master", Collections.singletonList(678534826491510835L)),
    LEGEND("legend", Collections.singletonList(678532819273777172L)),
    YOUTUBE("youtube", Collections.singletonList(678533010756468737L)),

    // Поддержка
    HELPER("helper", Collections.singletonList(678533125013372929L)),
    SUPPORT("support", Collections.singletonList(678533216545800212L)),

    // Состав модерации
    MODER1("moder1", Arrays.asList(725032537067618375L, 716674989234847802L, 728716500155760760L)),
    MODER2("moder2", Arrays.asList(725033045006221342L, 716674989234847802L, 728716500155760760L)),
    MODER3("moder3", Arrays.asList(725033211587067934L, 716674989234847802L, 728716500155760760L)),
    MODER4("moder4", Arrays.asList(725033403400847460L, 716674989234847802L, 728716500155760760L)),

    PAINTER1("painter1", Arrays.asList(767421601451868190L, 767421309096558662L, 728716500155760760L)),
    PAINTER2("painter2", Arrays.asList(767421835742543934L, 767421309096558662L, 728716500155760760L)),
    PAINTER3("painter3", Arrays.asList(767421925831344148L, 767421309096558662L, 728716500155760760L)),
    PAINTER4("painter4", Arrays.asList(767422065832886322L, 767421309096558662L, 728716500155760760L));

    private final String group;
    /**
     * The same list instance goes to every caller; singletonList rejects all changes, but
     * Arrays.asList allows set, which would alter the constant everywhere.
     */
    private final List<Long> roleIds;

    ENDiscordRoles(String group, List<Long> roleIds) {
        this.group = group;
        this.roleIds = roleIds;
    }

    public String getGroup() {
        return group;
    }

    public List<Long> getRoleIds() {
        return roleIds;
    }
}
