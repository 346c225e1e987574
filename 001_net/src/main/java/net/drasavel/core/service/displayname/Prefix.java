/*
 * Holds one prefixes row; Lombok generates accessors, equals, hashCode, toString and the
 * all-arguments constructor.
 */
package net.drasavel.core.service.displayname;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Класс-модель префикса
 *
 * @see net.drasavel.core.api.DisplayNameService
 */
@Data
@AllArgsConstructor
public class Prefix {
  private String permission;
  private String prefix;
  private boolean hideable;
}
