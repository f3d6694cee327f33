/*
 * Stand-in for Realm's Android database: Realm's library needs its native library and bytecode
 * transformer, which cannot run on this JVM. This is a small in-memory object store per database
 * name, with only the members that the app calls, under Realm's own names. Objects are kept by
 * their @PrimaryKey field; a write is stored at once. A write transaction holds the database's
 * write lock, so another one waits until it is committed or cancelled; cancelling puts back the
 * objects that were stored when it began.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class Realm {
	private static final Map<String, Database> databases = new ConcurrentHashMap<>();

	private static class Database {
		final Map<Class<?>, Map<Object, RealmObject>> tables = new ConcurrentHashMap<>();
		final Semaphore writeLock = new Semaphore(1);
	}

	private final Map<Class<?>, Map<Object, RealmObject>> tables;

	private final Semaphore writeLock;

	/**
	 * Each table's objects when the open write transaction began; null outside one.
	 */
	private Map<Class<?>, Map<Object, RealmObject>> saved;

	private Realm(Database database) {
		this.tables = database.tables;
		this.writeLock = database.writeLock;
	}

	public static Realm getInstance(RealmConfiguration configuration) {
		return new Realm(databases.computeIfAbsent(configuration.getRealmFileName(), name -> new Database()));
	}

	Map<Object, RealmObject> table(Class<?> clazz) {
		return tables.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
	}

	public void beginTransaction() {
		if (saved != null) {
			throw new IllegalStateException("The Realm is already in a write transaction");
		}
		writeLock.acquireUninterruptibly();
		saved = new HashMap<>();
		for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
			saved.put(table.getKey(), new HashMap<>(table.getValue()));
		}
	}

	public void commitTransaction() {
		endTransaction();
	}

	public void cancelTransaction() {
		if (saved != null) {
			for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
				table.getValue().clear();
				table.getValue().putAll(saved.getOrDefault(table.getKey(), Map.of()));
			}
		}
		endTransaction();
	}

	public boolean isInTransaction() {
		return saved != null;
	}

	private void endTransaction() {
		if (saved == null) {
			throw new IllegalStateException("The Realm is not in a write transaction");
		}
		saved = null;
		writeLock.release();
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
