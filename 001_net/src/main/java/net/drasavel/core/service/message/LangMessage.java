/*
 * Holds one message's text per language; the getter exposes the map itself.
 */
package net.drasavel.core.service.message;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import net.drasavel.core.api.Lang;

@Getter
public class LangMessage {

    private final Map<Lang, String> message = new EnumMap<>(Lang.class);

}
