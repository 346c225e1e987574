/*
 * Supplies the three jOOQ contexts that SQL hands out: main, slave and mode.
 */
package net.drasavel.core.api;

import org.jooq.DSLContext;

public interface SQLService {

    DSLContext getJooq();

    DSLContext getSlaveJooq();

    DSLContext getModeJooq();
}
