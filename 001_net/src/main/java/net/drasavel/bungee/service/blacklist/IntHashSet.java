/*
 * Open-addressing int set that uses linear probing in a power-of-two table, where cells holding
 * missingValue count as empty. The missing value itself is tracked by a separate flag and counted
 * in size. Adding doubles the table once more than half the cells are used. Removal shifts later
 * entries of a probe run back, so lookups stay correct without tombstones.
 */
package net.drasavel.bungee.service.blacklist;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Хеш-множество примитивных int с открытой адресацией (без упаковки в Integer).
 * missingValue помечает пустую ячейку таблицы; само это значение хранится отдельным флагом.
 */
public class IntHashSet implements IntSet {

    /**
     * Keeps at least half the table empty, so every probe loop reaches an empty cell and ends.
     */
    private static final float LOAD_FACTOR = 0.5f;

    private final int missingValue;
    private int[] values;
    private int size;
    private boolean containsMissingValue;

    public IntHashSet(int initialCapacity, int missingValue) {
        this.missingValue = missingValue;
        this.values = new int[capacityFor(initialCapacity)];
        Arrays.fill(values, missingValue);
    }

    private static int capacityFor(int expected) {
        // Picks the smallest power of two, at least 2, that holds expected at load 0.5: expected 5
        // steps 2, 4, 8 and stops at 16. A power of two lets the hash be masked instead of
        // divided.
        int capacity = 2;
        while (capacity * LOAD_FACTOR < expected) {
            capacity <<= 1;
        }
        return capacity;
    }

    private static int hash(int value, int mask) {
        // Multiplies by the 32-bit golden-ratio constant and folds the high half into the low bits
        // before masking, so nearby ints spread across the table.
        int h = value * 0x9E3779B9;
        return (h ^ (h >>> 16)) & mask;
    }

    @Override
    public void clear() {
        Arrays.fill(values, missingValue);
        size = 0;
        containsMissingValue = false;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean contains(int i) {
        if (i == missingValue) {
            return containsMissingValue;
        }
        int mask = values.length - 1;
        // Walks the probe run from the home slot up to the first empty cell; a match inside the
        // run means the value is present.
        for (int index = hash(i, mask); values[index] != missingValue; index = (index + 1) & mask) {
            if (values[index] == i) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(int i) {
        if (i == missingValue) {
            if (containsMissingValue) {
                return false;
            }
            containsMissingValue = true;
            size++;
            return true;
        }
        int mask = values.length - 1;
        int index = hash(i, mask);
        while (values[index] != missingValue) {
            if (values[index] == i) {
                return false;
            }
            index = (index + 1) & mask;
        }
        values[index] = i;
        // Grows after the insert: with capacity 4, the third entry makes size 3 > 2, and the table
        // doubles to 8.
        if (++size > values.length * LOAD_FACTOR) {
            rehash(values.length << 1);
        }
        return true;
    }

    @Override
    public boolean remove(int i) {
        if (i == missingValue) {
            if (!containsMissingValue) {
                return false;
            }
            containsMissingValue = false;
            size--;
            return true;
        }
        int mask = values.length - 1;
        int index = hash(i, mask);
        while (values[index] != i) {
            if (values[index] == missingValue) {
                return false;
            }
            index = (index + 1) & mask;
        }
        values[index] = missingValue;
        size--;

        // сдвигаем следующие элементы цепочки, чтобы поиск не обрывался на освободившейся ячейке
        int free = index;
        for (index = (index + 1) & mask; values[index] != missingValue; index = (index + 1) & mask) {
            int home = hash(values[index], mask);
            // Moves an entry back only when the free cell lies on its probe path. With mask 7, an
            // entry at 5 with home 3 fills a hole at 4, because (5-3)&7=2 >= (5-4)&7=1. Entries
            // whose home lies after the hole stay put.
            if (((index - home) & mask) >= ((index - free) & mask)) {
                values[free] = values[index];
                values[index] = missingValue;
                free = index;
            }
        }
        return true;
    }

    /**
     * Reinserts only real cells; the missing-value flag and size are untouched because neither
     * depends on table layout.
     */
    private void rehash(int capacity) {
        int[] old = values;
        values = new int[capacity];
        Arrays.fill(values, missingValue);
        int mask = capacity - 1;
        for (int value : old) {
            if (value != missingValue) {
                int index = hash(value, mask);
                while (values[index] != missingValue) {
                    index = (index + 1) & mask;
                }
                values[index] = value;
            }
        }
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator() {
            private int index = 0;
            // When present, the missing value is returned first, before any table cell.
            private boolean missingReturned = !containsMissingValue;

            @Override
            public boolean hasNext() {
                if (!missingReturned) {
                    return true;
                }
                // Skips empty cells and leaves index on the next occupied one, which next returns
                // before stepping past it.
                while (index < values.length && values[index] == missingValue) {
                    index++;
                }
                return index < values.length;
            }

            @Override
            public int next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                if (!missingReturned) {
                    missingReturned = true;
                    return missingValue;
                }
                return values[index++];
            }
        };
    }
}
