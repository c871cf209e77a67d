/*
 * A comparator for arrays that hold text data plus an integer index, with methods to build such
 * arrays and read both parts back.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Comparator;

public interface SmartArrayComparator<T> extends Comparator<T> {
    public T newSmartArray(CharSequence cs, int index);
    public int getSmartArrayIndex(T t);
    public String getSmartArrayData(T t);
    public void appendSmartArrayData(StringBuilder sb, T t);    
}
