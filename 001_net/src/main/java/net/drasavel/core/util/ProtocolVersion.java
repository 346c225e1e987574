/*
 * Maps Minecraft protocol numbers to versions that compare by release order rather than by number.
 * Each constant is built through register, which appends it to VALUES and gives it an order of
 * twice its position, so 1.6.4 gets 0, 1.7.2 gets 2 and 1.16.4 gets 58. getVersion returns a
 * registered version or, for an unknown number, a new instance whose odd order slots it between
 * known ones. The isBefore/isAfter checks compare orders only, while equals and hashCode use only
 * the protocol number.
 */
package net.drasavel.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Версия клиента Minecraft по номеру протокола.
 * Версии упорядочены по выходу: до 1.7 номера протокола были другими (1.6.4 = 78), поэтому сравниваем по порядку,
 * а не по номеру. Неизвестный номер протокола сравнивается с известными версиями после 1.7 по номеру.
 */
public final class ProtocolVersion {

    /**
     * Must stay declared above the constants: static fields initialise in text order and register
     * adds to this list, so declaring it later would leave it null while the constants are built.
     */
    private static final List<ProtocolVersion> VALUES = new ArrayList<>();

    /**
     * Registration order is release order and fixes each order value, so a new version belongs at
     * the end of this block.
     */
    public static final ProtocolVersion MINECRAFT_1_6_4 = register(78, "1.6.4");
    public static final ProtocolVersion MINECRAFT_1_7_2 = register(4, "1.7.2");
    public static final ProtocolVersion MINECRAFT_1_7_10 = register(5, "1.7.10");
    public static final ProtocolVersion MINECRAFT_1_8 = register(47, "1.8");
    public static final ProtocolVersion MINECRAFT_1_9 = register(107, "1.9");
    public static final ProtocolVersion MINECRAFT_1_9_1 = register(108, "1.9.1");
    public static final ProtocolVersion MINECRAFT_1_9_2 = register(109, "1.9.2");
    public static final ProtocolVersion MINECRAFT_1_9_4 = register(110, "1.9.4");
    public static final ProtocolVersion MINECRAFT_1_10 = register(210, "1.10");
    public static final ProtocolVersion MINECRAFT_1_11 = register(315, "1.11");
    public static final ProtocolVersion MINECRAFT_1_11_1 = register(316, "1.11.1");
    public static final ProtocolVersion MINECRAFT_1_12 = register(335, "1.12");
    public static final ProtocolVersion MINECRAFT_1_12_1 = register(338, "1.12.1");
    public static final ProtocolVersion MINECRAFT_1_12_2 = register(340, "1.12.2");
    public static final ProtocolVersion MINECRAFT_1_13 = register(393, "1.13");
    public static final ProtocolVersion MINECRAFT_1_13_1 = register(401, "1.13.1");
    public static final ProtocolVersion MINECRAFT_1_13_2 = register(404, "1.13.2");
    public static final ProtocolVersion MINECRAFT_1_14 = register(477, "1.14");
    public static final ProtocolVersion MINECRAFT_1_14_1 = register(480, "1.14.1");
    public static final ProtocolVersion MINECRAFT_1_14_2 = register(485, "1.14.2");
    public static final ProtocolVersion MINECRAFT_1_14_3 = register(490, "1.14.3");
    public static final ProtocolVersion MINECRAFT_1_14_4 = register(498, "1.14.4");
    public static final ProtocolVersion MINECRAFT_1_15 = register(573, "1.15");
    public static final ProtocolVersion MINECRAFT_1_15_1 = register(575, "1.15.1");
    public static final ProtocolVersion MINECRAFT_1_15_2 = register(578, "1.15.2");
    public static final ProtocolVersion MINECRAFT_1_16 = register(735, "1.16");
    public static final ProtocolVersion MINECRAFT_1_16_1 = register(736, "1.16.1");
    public static final ProtocolVersion MINECRAFT_1_16_2 = register(751, "1.16.2");
    public static final ProtocolVersion MINECRAFT_1_16_3 = register(753, "1.16.3");
    public static final ProtocolVersion MINECRAFT_1_16_4 = register(754, "1.16.4");

    private final int version;
    private final String name;
    /** место в порядке выхода версий */
    private final int order;

    private ProtocolVersion(int version, String name, int order) {
        this.version = version;
        this.name = name;
        this.order = order;
    }

    private static ProtocolVersion register(int version, String name) {
        // Doubling the position keeps odd numbers free for unknown versions placed between two
        // neighbours.
        ProtocolVersion protocolVersion = new ProtocolVersion(version, name, VALUES.size() * 2);
        VALUES.add(protocolVersion);
        return protocolVersion;
    }

    /**
     * Версия по номеру протокола; для неизвестного номера - версия "unknown", стоящая среди известных по номеру
     * (отрицательный номер, например пинг старых клиентов, раньше всех версий)
     */
    public static ProtocolVersion getVersion(int version) {
        for (ProtocolVersion value : VALUES) {
            if (value.version == version) {
                return value;
            }
        }
        // Numbers below 1.7.2's protocol number 4, negatives included, keep order -1 and sort
        // before every known version, even 1.6.4 at order 0.
        int order = -1;
        if (version >= MINECRAFT_1_7_2.version) {
            for (ProtocolVersion value : VALUES) {
                // The loop runs in release order from 1.7.2 on and keeps overwriting, so the last
                // version with a smaller number wins: 100 passes 1.7.2, 1.7.10 and 1.8 (order 6)
                // but not 1.9, giving order 7; anything above 754 gets 59, after 1.16.4.
                if (value.order >= MINECRAFT_1_7_2.order && value.version < version) {
                    order = value.order + 1;
                }
            }
        }
        // A new object is made on each call, and its name is never registered, so valueOf rejects
        // it.
        return new ProtocolVersion(version, "unknown(" + version + ")", order);
    }

    /**
     * Версия по имени ({@link #getName()}, например "1.8")
     */
    public static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion value : VALUES) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("неизвестная версия протокола " + name);
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public boolean isBefore(ProtocolVersion other) {
        return order < other.order;
    }

    public boolean isBeforeOrEq(ProtocolVersion other) {
        return order <= other.order;
    }

    public boolean isAfter(ProtocolVersion other) {
        return order > other.order;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the protocol number counts, so two unknown instances built for the same number are
        // equal.
        return obj instanceof ProtocolVersion && ((ProtocolVersion) obj).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return name;
    }
}
