package net.drasavel.core.util.geo;

import lombok.Data;

/**
 * Местоположение IP адреса по данным IpGeoBase: страна (ISO код), регион и город.
 * Если определить не удалось, поля пустые.
 */
@Data
public final class GeoLocation {

    private final String country;

    private final String region;

    private final String city;
}
