/*
 * Stand-in for Realm's RealmObject (see Realm.java): the base of stored classes; remembers the
 * table and key under which the store keeps the object.
 */
package io.realm;

import java.util.Map;

public abstract class RealmObject {
	private Map<Object, RealmObject> table;
	private Object key;

	void manage(Map<Object, RealmObject> table, Object key) {
		this.table = table;
		this.key = key;
		table.put(key, this);
	}

	public final void deleteFromRealm() {
		table.remove(key);
	}
}
