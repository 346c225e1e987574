// Part of the stand-ins of outside servers (standin.*), written for this project: the calls a stand-in server was
// sent, kept in order, so that a test can read them and wait for one.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CallLog<C> {
    private final String name;
    private final List<C> calls = new ArrayList<>();

    protected CallLog(String name) {
        this.name = name;
    }

    protected void add(C call) {
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
    }

    public List<C> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Position in the calls: the calls after it came later
     */
    public int mark() {
        synchronized (calls) {
            return calls.size();
        }
    }

    public List<C> callsSince(int mark) {
        synchronized (calls) {
            return new ArrayList<>(calls.subList(Math.min(mark, calls.size()), calls.size()));
        }
    }

    /**
     * Waits for a call after the mark that matches
     */
    public C await(int mark, Predicate<C> predicate, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (calls) {
            int index = mark;
            while (true) {
                for (; index < calls.size(); index++) {
                    if (predicate.test(calls.get(index))) {
                        return calls.get(index);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError(name + ": no such call after " + mark + ", got:\n" + callsSince(mark).stream()
                            .map(String::valueOf).collect(Collectors.joining("\n")));
                }
                try {
                    calls.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }
    }
}
