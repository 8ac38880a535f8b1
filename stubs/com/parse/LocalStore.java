// Part of the stand-in for the Parse Android SDK (com.parse, not served by any registry): the local
// datastore. Objects pinned under a label are kept in memory and written, whole (with the objects
// their fields hold), to files/parse/pins.json under the app's files dir, so they outlast the
// process. Queries made with fromPin read from here.
package com.parse;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalStore {
	private static Map<String, List<ParseObject>> pins;

	private LocalStore() {
	}

	private static Map<String, List<ParseObject>> pins() {
		if (!Parse.isLocalDatastoreEnabled())
			throw new IllegalStateException("The local datastore is not enabled (Parse.enableLocalDatastore)");
		if (pins == null) {
			pins = new LinkedHashMap<>();
			load();
		}
		return pins;
	}

	static synchronized void pinAll(String label, List<? extends ParseObject> objects) throws ParseException {
		List<ParseObject> pinned = pins().get(label);
		if (pinned == null)
			pins.put(label, pinned = new ArrayList<>());
		for (ParseObject object : objects) {
			// an object with the same id pinned before is replaced by this one
			for (Iterator<ParseObject> it = pinned.iterator(); it.hasNext(); ) {
				ParseObject old = it.next();
				if (old == object || old.hasSameId(object))
					it.remove();
			}
			pinned.add(object);
		}
		save();
	}

	static synchronized void unpinAll(String label) throws ParseException {
		if (pins().remove(label) != null)
			save();
	}

	static synchronized void unpin(ParseObject object) throws ParseException {
		boolean changed = false;
		for (List<ParseObject> pinned : pins().values()) {
			for (Iterator<ParseObject> it = pinned.iterator(); it.hasNext(); ) {
				ParseObject old = it.next();
				if (old == object || old.hasSameId(object)) {
					it.remove();
					changed = true;
				}
			}
		}
		if (changed)
			save();
	}

	/** The objects pinned under label, or under any label when label is null. */
	static synchronized List<ParseObject> objects(String label) {
		List<ParseObject> result = new ArrayList<>();
		Set<ParseObject> seen = ParseObject.newIdentitySet();
		for (Map.Entry<String, List<ParseObject>> entry : pins().entrySet())
			if (label == null || label.equals(entry.getKey()))
				for (ParseObject object : entry.getValue())
					if (seen.add(object))
						result.add(object);
		return result;
	}

	/** A pinned object was saved or fetched: the stored copy follows. */
	static synchronized void objectChanged(ParseObject object) {
		if (pins == null)
			return;
		for (List<ParseObject> pinned : pins.values()) {
			for (ParseObject o : pinned) {
				if (o == object) {
					try {
						save();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	}

	private static File file() {
		Context context = Parse.getContext();
		return context == null ? null : new File(new File(context.getFilesDir(), "parse"), "pins.json");
	}

	/**
	 * Every change rewrites the whole datastore as one JSON file, through a temporary file and a
	 * rename. The SDK keeps its local datastore in an SQLite database instead.
	 */
	private static void save() throws ParseException {
		File file = file();
		if (file == null)
			return;
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, List<ParseObject>> entry : pins.entrySet()) {
				JSONArray array = new JSONArray();
				for (ParseObject object : entry.getValue())
					array.put(object.toFullJson(ParseObject.newIdentitySet()));
				json.put(entry.getKey(), array);
			}
			file.getParentFile().mkdirs();
			File temp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (!temp.renameTo(file))
				throw new IOException("Cannot write " + file);
		} catch (IOException | JSONException e) {
			throw new ParseException(ParseException.OTHER_CAUSE, "Local datastore: " + e.getMessage(), e);
		}
	}

	private static void load() {
		File file = file();
		if (file == null || !file.exists())
			return;
		try (InputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int n = 0;
			for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0; )
				n += r;
			JSONObject json = new JSONObject(new String(bytes, 0, n, StandardCharsets.UTF_8));
			// the same saved object under two labels becomes one instance again
			Map<String, ParseObject> byId = new HashMap<>();
			for (Iterator<String> labels = json.keys(); labels.hasNext(); ) {
				String label = labels.next();
				JSONArray array = json.getJSONArray(label);
				List<ParseObject> pinned = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					String key = item.has("objectId") ? item.optString("className") + "/" + item.optString("objectId") : null;
					ParseObject object = key == null ? null : byId.get(key);
					if (object == null) {
						object = ParseObject.fromJson(item.optString("className"), item);
						if (key != null)
							byId.put(key, object);
					}
					pinned.add(object);
				}
				pins.put(label, pinned);
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}
