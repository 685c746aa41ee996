// Stand-in for the framework's hidden com.android.internal.util.Predicate, which SDK 35 lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
