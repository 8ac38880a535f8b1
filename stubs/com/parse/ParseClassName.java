// Stand-in for the Parse Android SDK's @ParseClassName (com.parse, not served by any registry):
// names the Parse class that a registered ParseObject subclass stores its objects in.
package com.parse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParseClassName {
	String value();
}
