/*
 * Stand-in for Realm's RealmResults (see Realm.java): a query's objects.
 */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
