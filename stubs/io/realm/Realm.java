/*
 * Stand-in for Realm's Android database: Realm's library needs its native library and bytecode
 * transformer, which cannot run on this JVM. This is a small in-memory object store per database
 * name, with only the members that the app calls, under Realm's own names. Objects are kept by
 * their @PrimaryKey field; a write is stored at once and begin/commitTransaction mark its bounds.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {
	private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> databases = new ConcurrentHashMap<>();

	private final Map<Class<?>, Map<Object, RealmObject>> tables;

	private Realm(Map<Class<?>, Map<Object, RealmObject>> tables) {
		this.tables = tables;
	}

	public static Realm getInstance(RealmConfiguration configuration) {
		return new Realm(databases.computeIfAbsent(configuration.getRealmFileName(), name -> new ConcurrentHashMap<>()));
	}

	Map<Object, RealmObject> table(Class<?> clazz) {
		return tables.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
	}

	public void beginTransaction() {
	}

	public void commitTransaction() {
	}

	public void close() {
	}

	/**
	 * Stores the object under its primary key, replacing any object with the same key.
	 */
	public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
		for (Field field : object.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(PrimaryKey.class)) {
				try {
					field.setAccessible(true);
					object.manage(table(object.getClass()), field.get(object));
					return object;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
	}

	public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
		return new RealmQuery<>(table(clazz));
	}

	public void delete(Class<? extends RealmObject> clazz) {
		table(clazz).clear();
	}
}
