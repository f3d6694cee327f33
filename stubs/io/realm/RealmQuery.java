/*
 * Stand-in for Realm's RealmQuery (see Realm.java): the stored objects of one class.
 */
package io.realm;

import java.util.Map;

public class RealmQuery<E extends RealmObject> {
	private final Map<Object, RealmObject> table;

	RealmQuery(Map<Object, RealmObject> table) {
		this.table = table;
	}

	@SuppressWarnings("unchecked")
	public RealmResults<E> findAll() {
		RealmResults<E> results = new RealmResults<>();
		for (RealmObject object : table.values()) {
			results.add((E) object);
		}
		return results;
	}

	public E findFirst() {
		RealmResults<E> results = findAll();
		return results.isEmpty() ? null : results.get(0);
	}
}
