/*
 * Stand-in for the support library's ArraySet (com.android.support is not served): a plain Set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
