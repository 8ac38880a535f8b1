// Stand-in for the Parse Android SDK's GetCallback (com.parse, not served by any registry):
// told on the main thread when a background fetch ends, with the object, and with null or the
// ParseException that ended it. The callers implement the raw type as done(Object, Throwable).
package com.parse;

public interface GetCallback<T> {
	void done(T object, Throwable e);
}
