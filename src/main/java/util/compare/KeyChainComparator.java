/*
 * Compares two objects key by key, using the extractors in array order; the first non-zero
 * comparison decides, and if every key is equal the result is 0.
 */
package util.compare;

import function.KeyExtractor;

import java.util.Comparator;

public final class KeyChainComparator implements Comparator {

	public final KeyExtractor[] keyExtractors;

	public KeyChainComparator(KeyExtractor[] keyExtractors) {
		this.keyExtractors = keyExtractors;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		for (KeyExtractor keyExtractor : this.keyExtractors) {
			// Every extracted key must be Comparable, or this cast throws.
			Comparable k1 = (Comparable)keyExtractor.extract(o1);
			Comparable k2 = (Comparable)keyExtractor.extract(o2);
			// null은 다른 어떤 값보다 작게 취급한다.
			int cmp = (k1 == k2) ? 0 : ((k1 == null) ? -1 : ((k2 == null) ? 1 : k1.compareTo(k2)));
			if (cmp != 0) return cmp;
		}
		return 0;
	}

}
