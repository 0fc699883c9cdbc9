package com.fenmeto.util;

/**
 * Emptiness checks for values read from EWS responses.
 */
public class EmptyUtil {

	/**
	 * @return true when the array is null or has no element
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
