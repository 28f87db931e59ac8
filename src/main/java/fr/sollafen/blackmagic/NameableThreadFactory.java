/*
 * Supplies threads named from the given prefix and a counter, e.g. prefix BMDClient yields
 * BMDClient-1, then BMDClient-2.
 */
package fr.sollafen.blackmagic;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes threads named after the given name, numbered from 1. */
public class NameableThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NameableThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
