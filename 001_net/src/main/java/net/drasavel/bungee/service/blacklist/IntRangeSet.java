/*
 * Stores disjoint inclusive int ranges keyed by their start and merges a new range with any it
 * overlaps or touches. contains looks up the nearest start at or below the value.
 */
package net.drasavel.bungee.service.blacklist;

import java.util.Map;
import java.util.TreeMap;

/**
 * Множество диапазонов int (подсетей айпи): пересекающиеся и соседние диапазоны сливаются,
 * проверка вхождения - поиск ближайшего начала диапазона слева.
 */
public class IntRangeSet {

    // начало диапазона -> конец диапазона (включительно)
    private final TreeMap<Integer, Integer> ranges = new TreeMap<>();

    public void addRange(int from, int to) {
        if (from > to) {
            int swap = from;
            from = to;
            to = swap;
        }

        Map.Entry<Integer, Integer> left = ranges.floorEntry(from);
        // Long arithmetic avoids overflow at Integer.MAX_VALUE. A left range ending at from-1
        // counts as adjacent, so [1,5] followed by [6,9] merge into [1,9].
        if (left != null && (long) left.getValue() + 1 >= from) {
            if (left.getValue() >= to) {
                return;
            }
            from = left.getKey();
        }

        Map.Entry<Integer, Integer> next;
        // Absorbs each following range that starts at or before to+1 and extends to when needed.
        while ((next = ranges.ceilingEntry(from)) != null && (long) next.getKey() <= (long) to + 1) {
            to = Math.max(to, next.getValue());
            ranges.remove(next.getKey());
        }
        ranges.put(from, to);
    }

    public boolean contains(int value) {
        Map.Entry<Integer, Integer> range = ranges.floorEntry(value);
        return range != null && value <= range.getValue();
    }
}
