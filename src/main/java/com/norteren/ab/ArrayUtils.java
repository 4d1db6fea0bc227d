/*
 * Array helpers: appending one element by copying into an array one slot longer, and element-wise
 * comparison.
 */
package com.norteren.ab;

import java.lang.reflect.Array;

public class ArrayUtils {
	public static <T> T[] add(T[] a, T last) {
		@SuppressWarnings("unchecked")
		T[] e = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + 1);
		System.arraycopy(a, 0, e, 0, a.length);
		e[a.length] = last;
		return e;
	}
	
	public static int[] add(int[] a, int last) {
		int[] e = new int[a.length + 1];
		System.arraycopy(a, 0, e, 0, a.length);
		e[a.length] = last;
		return e;
	}
	
	public static<T> boolean equal(T[] a, T[] b) {
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (!a[i].equals(b[i]))
				return false;
		return true;
	}
}
