package com.ibm.bim;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts lists in place.
 */
public class Sorter {

	/**
	 * Orders two objects: negative, zero or positive.
	 */
	public static interface Comparer {
		public int compare(Object a, Object b);
	}

	/**
	 * Collections.sort is stable, so elements the comparer calls equal keep their order.
	 */
	public static void sortArrayList(ArrayList list, final Comparer comparer) {
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return comparer.compare(a, b);
			}
		});
	}

	/**
	 * Sorts Strings in the order of the locale, the default one when null.
	 */
	public static void sortArrayListOfStrings(ArrayList list, Locale locale) {
		// The Collator orders by the locale's rules rather than by char codes.
		Collections.sort(list, Collator.getInstance(locale == null ? Locale.getDefault() : locale));
	}
}
