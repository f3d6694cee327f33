/*
 * Stand-in for Realm's RealmList (see Realm.java): the list field of a stored object.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

	@SafeVarargs
	public RealmList(E... objects) {
		super(Arrays.asList(objects));
	}
}
