/*
 * Factory contract for building a `Skin` subtype from a name, a UUID, a signature and a value.
 */
package net.drasavel.core.service.skin;

import java.util.UUID;

import net.drasavel.core.api.Skin;

public interface SkinCreator<T extends Skin> {

    // create custom skin
    T create(String name, UUID uuid, String signature, String value);
}
