/*
 * Marker annotation with no members; @Documented lists it in the generated Javadoc of annotated
 * elements.
 */
package net.drasavel.core.service.mojang;

import java.lang.annotation.Documented;

@Documented
public @interface Untested {}
