package com.google.android.gms.internal.measurement;

import java.util.concurrent.Callable;

/** Stand-in for Play services measurement's named internal function (obfuscated T6_2): a name and the callable that gives its value. */
public class T6_2 {
    public final String name;
    public final Callable<?> callable;

    public T6_2(String name, Callable<?> callable) {
        this.name = name;
        this.callable = callable;
    }
}
