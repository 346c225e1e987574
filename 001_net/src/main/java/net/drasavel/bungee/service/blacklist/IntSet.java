package net.drasavel.bungee.service.blacklist;

/**
 * Set operations over primitive int values, iterated through IntIterator instead of a boxed
 * iterator.
 */
public interface IntSet {

    public void clear();

    public int size();

    public boolean isEmpty();

    public boolean contains(int i);

    public boolean remove(int i);

    public boolean add(int i);

    public IntIterator iterator();

}
