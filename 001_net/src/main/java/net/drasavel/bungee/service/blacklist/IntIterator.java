package net.drasavel.bungee.service.blacklist;

/**
 * Iterator over primitive int values, returning int without boxing.
 */
public interface IntIterator {

    public boolean hasNext();

    public int next();
}
