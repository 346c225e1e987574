/*
 * ArrayList that drops elements from the front once add(E) pushes its size past maxSize. For
 * example, with maxSize 3, adding d to [a, b, c] leaves [b, c, d].
 */
package net.drasavel.bungee.service.protect.chatcontrol.data;

import java.util.ArrayList;

/**
 * Список с ограниченным размером: при переполнении удаляются самые старые элементы
 */
public class FixedSizeList<E> extends ArrayList<E> {

    private final int maxSize;

    public FixedSizeList(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        while (size() > maxSize) {
            remove(0);
        }
        return added;
    }
}
