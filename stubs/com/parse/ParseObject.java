// Stand-in for the Parse Android SDK's ParseObject (com.parse, not served by any registry): an
// object of a Parse class with its fields, saved, fetched and deleted through the Parse REST API
// ("classes/NAME", "users" for ParseUser), and pinned under labels in the client's local
// datastore. Subclasses are registered with registerSubclass and named with @ParseClassName.
// While the local datastore is on, there is one instance per class and id (as in the SDK):
// createWithoutData and every answer that holds the object give the same instance.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import bolts.Task;

public class ParseObject {
	private static final Map<String, Class<? extends ParseObject>> subclasses = new ConcurrentHashMap<>();
	/** Objects given to saveEventually whose save failed for want of a connection. */
	private static final Set<ParseObject> eventuallyQueue = new LinkedHashSet<>();
	/** The instance of each "class/id" while the local datastore is on. */
	private static final Map<String, WeakReference<ParseObject>> instances = new HashMap<>();

	private final String className;
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	private ParseACL acl;
	private final Map<String, Object> data = new HashMap<>();
	private final Set<String> dirtyKeys = new HashSet<>();
	/** False for an object made from an id alone until it is fetched. */
	private boolean dataAvailable = true;
	private final Object saveLock = new Object();

	/** For subclasses: the class name comes from @ParseClassName. */
	protected ParseObject() {
		this.className = classNameOf(getClass());
	}

	public ParseObject(String className) {
		if (className == null || className.isEmpty())
			throw new IllegalArgumentException("A ParseObject needs a class name");
		this.className = className;
	}

	static String classNameOf(Class<?> type) {
		ParseClassName name = type.getAnnotation(ParseClassName.class);
		if (name != null)
			return name.value();
		if (ParseUser.class.isAssignableFrom(type))
			return "_User";
		throw new IllegalArgumentException(type.getName() + " has no @ParseClassName");
	}

	public static void registerSubclass(Class<? extends ParseObject> subclass) {
		subclasses.put(classNameOf(subclass), subclass);
	}

	@SuppressWarnings("unchecked")
	public static <T extends ParseObject> T create(Class<T> subclass) {
		return (T) create(classNameOf(subclass));
	}

	public static ParseObject create(String className) {
		Class<? extends ParseObject> type = subclasses.get(className);
		if (type == null && "_User".equals(className))
			type = ParseUser.class;
		if (type == null)
			return new ParseObject(className);
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends ParseObject> T createWithoutData(Class<T> subclass, String objectId) {
		return (T) createWithoutData(classNameOf(subclass), objectId);
	}

	public static ParseObject createWithoutData(String className, String objectId) {
		ParseObject object = instance(className, objectId);
		if (object != null)
			return object;
		object = create(className);
		object.objectId = objectId;
		object.dataAvailable = false;
		remember(object);
		return object;
	}

	/** An object from a REST answer (a query result, an included or a returned object). */
	static ParseObject fromJson(String className, JSONObject json) {
		ParseObject object = instance(className, json.optString("objectId", null));
		if (object == null)
			object = create(className);
		object.mergeFromServer(json, true);
		return object;
	}

	private static ParseObject instance(String className, String objectId) {
		if (objectId == null || !Parse.isLocalDatastoreEnabled())
			return null;
		synchronized (instances) {
			WeakReference<ParseObject> ref = instances.get(className + "/" + objectId);
			return ref == null ? null : ref.get();
		}
	}

	private static void remember(ParseObject object) {
		String id = object.getObjectId();
		if (id != null && Parse.isLocalDatastoreEnabled())
			synchronized (instances) {
				instances.put(object.className + "/" + id, new WeakReference<>(object));
			}
	}

	// ---- identity ----

	public String getClassName() {
		return className;
	}

	public synchronized String getObjectId() {
		return objectId;
	}

	public synchronized Date getCreatedAt() {
		return createdAt;
	}

	public synchronized Date getUpdatedAt() {
		return updatedAt;
	}

	public boolean hasSameId(ParseObject other) {
		if (other == null)
			return false;
		String id = getObjectId();
		return id != null && className.equals(other.className) && id.equals(other.getObjectId());
	}

	public synchronized boolean isDataAvailable() {
		return dataAvailable;
	}

	public synchronized boolean isDataAvailable(String key) {
		return dataAvailable || data.containsKey(key);
	}

	// ---- fields ----

	public synchronized void put(String key, Object value) {
		if (key == null)
			throw new IllegalArgumentException("key may not be null");
		// The SDK's put throws IllegalArgumentException for a null value. Here a null value
		// removes the key and marks it dirty, so the next save of an already saved object sends a
		// Delete for it.
		if (value == null) {
			remove(key);
			return;
		}
		if ("ACL".equals(key) && value instanceof ParseACL) {
			setACL((ParseACL) value);
			return;
		}
		data.put(key, value);
		dirtyKeys.add(key);
	}

	public synchronized void remove(String key) {
		data.remove(key);
		dirtyKeys.add(key);
	}

	public synchronized boolean has(String key) {
		return data.containsKey(key);
	}

	public synchronized Object get(String key) {
		if (!isDataAvailable(key))
			throw new IllegalStateException("ParseObject has no data for '" + key + "'; fetch it first");
		return data.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public ParseObject getParseObject(String key) {
		Object value = get(key);
		return value instanceof ParseObject ? (ParseObject) value : null;
	}

	public ParseUser getParseUser(String key) {
		Object value = get(key);
		return value instanceof ParseUser ? (ParseUser) value : null;
	}

	/** Raw, so that callers may chain getRelation(key).getQuery() into a typed query. */
	@SuppressWarnings("rawtypes")
	public synchronized ParseRelation getRelation(String key) {
		Object value = data.get(key);
		String targetClass = value instanceof ParseRelation ? ((ParseRelation<?>) value).getTargetClass() : null;
		return new ParseRelation<>(this, key, targetClass);
	}

	public synchronized ParseACL getACL() {
		return acl;
	}

	public synchronized void setACL(ParseACL acl) {
		this.acl = acl;
		dirtyKeys.add("ACL");
	}

	// ---- JSON ----

	JSONObject toPointer() throws JSONException {
		String id = getObjectId();
		if (id == null)
			throw new IllegalStateException("Cannot refer to an unsaved " + className);
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
	}

	/** The whole object in the REST API's "Object" form; nested objects in full where known. */
	synchronized JSONObject toFullJson(Set<ParseObject> seen) throws JSONException {
		seen.add(this);
		JSONObject json = new JSONObject().put("__type", "Object").put("className", className);
		if (objectId != null)
			json.put("objectId", objectId);
		if (createdAt != null)
			json.put("createdAt", ParseRest.formatDate(createdAt));
		if (updatedAt != null)
			json.put("updatedAt", ParseRest.formatDate(updatedAt));
		if (acl != null)
			json.put("ACL", acl.toJson());
		for (Map.Entry<String, Object> entry : data.entrySet())
			json.put(entry.getKey(), ParseRest.encode(entry.getValue(), true, seen));
		return json;
	}

	/**
	 * Takes the fields of a REST answer. Keys changed here and not yet saved keep the local value.
	 * complete: the answer holds the whole object, so fields it lacks are gone.
	 */
	synchronized void mergeFromServer(JSONObject json, boolean complete) {
		if (complete) {
			data.keySet().retainAll(union(dirtyKeys, keysOf(json)));
			dataAvailable = true;
		}
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = json.opt(key);
			switch (key) {
				case "__type":
				case "className":
					break;
				case "objectId":
					objectId = (String) value;
					break;
				case "createdAt":
					createdAt = ParseRest.parseDate(value);
					break;
				case "updatedAt":
					updatedAt = ParseRest.parseDate(value);
					break;
				case "ACL":
					if (!dirtyKeys.contains(key))
						acl = value instanceof JSONObject ? ParseACL.fromJson((JSONObject) value) : null;
					break;
				default:
					if (!mergeSpecialField(key, value) && !dirtyKeys.contains(key)) {
						Object decoded = ParseRest.decode(value);
						if (decoded == null)
							data.remove(key);
						else
							data.put(key, decoded);
					}
			}
		}
		if (updatedAt == null)
			updatedAt = createdAt;
		remember(this);
	}

	/** For ParseUser: fields of the answer that are not object data (the session token). */
	boolean mergeSpecialField(String key, Object value) {
		return false;
	}

	private static Set<String> keysOf(JSONObject json) {
		Set<String> keys = new HashSet<>();
		for (Iterator<String> it = json.keys(); it.hasNext(); )
			keys.add(it.next());
		return keys;
	}

	private static Set<String> union(Set<String> a, Set<String> b) {
		Set<String> all = new HashSet<>(a);
		all.addAll(b);
		return all;
	}

	// ---- saving ----

	/** Saves the object (first any unsaved objects its fields point at). */
	public final void save() throws ParseException {
		synchronized (saveLock) {
			for (ParseObject child : unsavedChildren())
				child.save();

			JSONObject body = new JSONObject();
			Set<String> sent;
			boolean isNew;
			try {
				synchronized (this) {
					isNew = objectId == null;
					sent = new HashSet<>(isNew ? union(dirtyKeys, data.keySet()) : dirtyKeys);
					for (String key : sent) {
						if ("ACL".equals(key))
							continue;
						if (data.containsKey(key))
							body.put(key, ParseRest.encode(data.get(key), false, null));
						else if (!isNew)
							body.put(key, new JSONObject().put("__op", "Delete"));
					}
					if (isNew && acl == null && !(this instanceof ParseUser))
						acl = ParseACL.defaultForNewObject();
					if (acl != null && (isNew || sent.contains("ACL")))
						body.put("ACL", acl.toJson());
				}
				if (isNew)
					prepareNewObject(body);
			} catch (JSONException e) {
				throw new ParseException(ParseException.INVALID_JSON, e.getMessage(), e);
			}

			String path = ParseRest.classPath(className);
			ParseRest.Response response = isNew
					? ParseRest.call("POST", path, null, body)
					: ParseRest.call("PUT", path + "/" + getObjectId(), null, body);
			synchronized (this) {
				dirtyKeys.removeAll(sent);
				mergeFromServer(response.json, false);
			}
			afterSave(response);
			LocalStore.objectChanged(this);
		}
	}

	/** For ParseUser: what a new user sends besides its fields. */
	void prepareNewObject(JSONObject body) throws JSONException {
	}

	/** For ParseUser: keeps the stored current user up to date. */
	void afterSave(ParseRest.Response response) {
	}

	/**
	 * This looks only one level deep: at field values and the items of collection values. Unlike
	 * the SDK's deep save, a new object inside a map or inside a nested list is not saved first.
	 */
	private synchronized List<ParseObject> unsavedChildren() {
		List<ParseObject> children = new ArrayList<>();
		for (Object value : data.values()) {
			if (value instanceof ParseObject && ((ParseObject) value).getObjectId() == null && value != this)
				children.add((ParseObject) value);
			if (value instanceof Collection)
				for (Object item : (Collection<?>) value)
					if (item instanceof ParseObject && ((ParseObject) item).getObjectId() == null && item != this)
						children.add((ParseObject) item);
		}
		return children;
	}

	public final Task<Void> saveInBackground() {
		return Task.callInBackground(() -> {
			save();
			return null;
		});
	}

	/**
	 * Saves in the background; while there is no connection the object stays queued, and every
	 * later saveEventually call tries the queued objects again first.
	 */
	public final Task<Void> saveEventually() {
		// The queue is kept in memory only, and it is retried only when saveEventually is called
		// again. The SDK keeps pending saves on disk and sends them by itself once the connection
		// returns.
		return Task.callInBackground(() -> {
			List<ParseObject> queued;
			synchronized (eventuallyQueue) {
				queued = new ArrayList<>(eventuallyQueue);
				queued.remove(this);
			}
			for (ParseObject object : queued)
				saveQueued(object);
			ParseException error = saveQueued(this);
			if (error != null)
				throw error;
			return null;
		});
	}

	private static ParseException saveQueued(ParseObject object) {
		try {
			object.save();
			synchronized (eventuallyQueue) {
				eventuallyQueue.remove(object);
			}
			return null;
		} catch (ParseException e) {
			synchronized (eventuallyQueue) {
				if (e.getCode() == ParseException.CONNECTION_FAILED)
					eventuallyQueue.add(object);
				else
					eventuallyQueue.remove(object);
			}
			return e;
		}
	}

	public static <T extends ParseObject> Task<Void> saveAllInBackground(List<T> objects) {
		final List<T> list = new ArrayList<>(objects);
		// Objects are saved one at a time, and the first failure stops the loop, so earlier
		// objects stay saved. The SDK sends the objects together in batch requests.
		return Task.callInBackground(() -> {
			for (T object : list)
				object.save();
			return null;
		});
	}

	// ---- fetching and deleting ----

	@SuppressWarnings("unchecked")
	public <T extends ParseObject> T fetch() throws ParseException {
		String id = getObjectId();
		if (id == null)
			throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Cannot fetch an unsaved " + className);
		JSONObject json = ParseRest.request("GET", ParseRest.classPath(className) + "/" + id, null, null);
		mergeFromServer(json, true);
		afterFetch();
		LocalStore.objectChanged(this);
		return (T) this;
	}

	/** For ParseUser: keeps the stored current user up to date. */
	void afterFetch() {
	}

	public final <T extends ParseObject> Task<T> fetchInBackground() {
		return Task.callInBackground(() -> fetch());
	}

	/** callback.done runs on the main thread with this object or the ParseException. */
	@SuppressWarnings("unchecked")
	public final <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
		fetchInBackground().continueWith(task -> {
			if (callback != null)
				callback.done(task.isFaulted() ? null : (T) task.getResult(), asParseException(task.getError()));
			return null;
		}, Task.UI_THREAD_EXECUTOR);
	}

	static ParseException asParseException(Exception e) {
		if (e == null || e instanceof ParseException)
			return (ParseException) e;
		return new ParseException(ParseException.OTHER_CAUSE, e.getMessage(), e);
	}

	public final void delete() throws ParseException {
		String id = getObjectId();
		if (id == null)
			return;
		ParseRest.request("DELETE", ParseRest.classPath(className) + "/" + id, null, null);
	}

	public final Task<Void> deleteInBackground() {
		return Task.callInBackground(() -> {
			delete();
			return null;
		});
	}

	// ---- local datastore ----

	public void pin(String name) throws ParseException {
		LocalStore.pinAll(name, Collections.singletonList(this));
	}

	public final Task<Void> pinInBackground(final String name) {
		return Task.callInBackground(() -> {
			pin(name);
			return null;
		});
	}

	/** Takes this object out of the local datastore, from every label it is pinned under. */
	public void unpin() throws ParseException {
		// The SDK's unpin() removes the object only from the default pin; here it is removed from
		// every label.
		LocalStore.unpin(this);
	}

	public final Task<Void> unpinInBackground() {
		return Task.callInBackground(() -> {
			unpin();
			return null;
		});
	}

	public static <T extends ParseObject> void pinAll(String name, List<T> objects) throws ParseException {
		LocalStore.pinAll(name, objects);
	}

	public static void unpinAll(String name) throws ParseException {
		LocalStore.unpinAll(name);
	}

	static Set<ParseObject> newIdentitySet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}
}
