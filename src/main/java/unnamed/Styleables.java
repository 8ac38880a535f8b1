package unnamed;

import com.talvenix.running.R;

/**
 * Attribute sets read with obtainStyledAttributes; a value's index in the TypedArray is the
 * attribute's position here.
 */
public class Styleables {

	/** TimerView: 0 circle colour, 1 arc colour, 2 stroke width, 3 text size, 4 style ("fill" or "stroke"). */
	public static final int[] timerView = {
			R.attr.timerColor, R.attr.timerAccentColor, R.attr.timerStrokeWidth, R.attr.timerTextSize, R.attr.timerStyle
	};

	/** A header of res/xml/pref_headers.xml: 0 summary, 1 icon, 2 title. */
	public static final int[] preferenceHeader = {
			android.R.attr.summary, android.R.attr.icon, android.R.attr.title
	};
}
