/*
 * Counts the steps taken during a run, using the hardware step counter when the device has one and
 * otherwise a step detector fed by raw accelerometer samples. start must run first: it gets the
 * sensor manager, restores the baseline and count from a JSON object in the shape toJson writes,
 * and registers this listener. onSensorChanged then keeps steps current for getSteps, and stop
 * unregisters. Saving the "initialValue"/"value" pair lets a restarted tracker carry on the same
 * count.
 */
package com.talvenix.running.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class StepTracker implements SensorEventListener {
	private SensorManager sensorManager;
	private StepDetector stepDetector;
	private int initialValue;
	private int steps;

	/**
	 * The step-counter sensor only exists from KitKat on, so older releases report false without
	 * querying the feature.
	 */
	private static boolean hasStepCounter(Context context) {
		PackageManager pm = context.getPackageManager();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return false;
		return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
	}

	/**
	 * Clearing the manager after unregistering makes a second call, or a call before start, return
	 * early.
	 */
	public void stop() {
		if (sensorManager == null)
			return;
		sensorManager.unregisterListener(this);
		sensorManager = null;
	}

	/**
	 * state may be null for a fresh run; keys that are missing read as 0 through optInt. In
	 * counter mode the restored count is recomputed from the restored baseline on the first event,
	 * while the detector is seeded with it directly.
	 */
	public void start(Context context, JSONObject state) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		if (state != null) {
			initialValue = state.optInt("initialValue");
			steps = state.optInt("value");
		}

		if (hasStepCounter(context)) {
			Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			stepDetector = new StepDetector();
			stepDetector.setSteps(steps);
			Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The detector needs dense samples, so the accelerometer runs at the fastest rate
			// while the cumulative counter uses the normal rate.
			sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	public int getSteps() {
		return steps;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The counter reports a float total since boot; with no restored baseline the first
		// reading becomes the baseline, e.g. readings 1200 then 1215 give steps = 15.
		if (Sensor.TYPE_STEP_COUNTER == event.sensor.getType()) {
			if (event.values[0] > Integer.MAX_VALUE)
				return;
			if (initialValue == 0)
				initialValue = (int)event.values[0];
			steps = ((int)event.values[0] - initialValue);
		} else if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
			// stepDetector is non-null here because start creates it whenever the accelerometer is
			// the registered sensor.
			stepDetector.addSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
			steps = stepDetector.getSteps();
		}
	}

	/**
	 * Keys match those read back by start.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("initialValue", initialValue);
		json.put("value", steps);
		return json;
	}

	// Detects steps from raw accelerometer samples
	private class StepDetector {
		/**
		 * Size of the rolling window whose per-axis mean estimates the direction of gravity.
		 */
		private static final int ACCEL_RING_SIZE = 50;
		private int sampleCount = 0;
		private float[] accelX = new float[ACCEL_RING_SIZE];
		private float[] accelY = new float[ACCEL_RING_SIZE];
		private float[] accelZ = new float[ACCEL_RING_SIZE];
		private int steps;

		// change this threshold according to your sensitivity preferences
		private static final float STEP_THRESHOLD = 25f;

		private int historyIndex = 0;

		/**
		 * Number of recent projected deviations summed into the value that is compared with
		 * STEP_THRESHOLD.
		 */
		private static final int VEL_RING_SIZE = 10;
		private float[] varianceHistory = new float[VEL_RING_SIZE];
		private long lastStepTime = 0;

		// change this according to minimal step interval
		private static final int STEP_DELAY_NS = 180000000;

		/**
		 * Previous window sum, kept so a step counts only when the sum crosses the threshold
		 * upward.
		 */
		private float lastVariance = 0;

		private float sum(float[] array) {
			float result = 0f;
			for (float v : array) {
				result += v;
			}
			return result;
		}

		private float dot(float[] a, float[] b) {
			float result = 0f;
			result += a[0]*b[0];
			result += a[1]*b[1];
			result += a[2]*b[2];
			return result;
		}

		private float magnitude(float[] a) {
			float result = 0f;
			for (float v : a) {
				result += v * v;
			}
			return (float)Math.sqrt(result);
		}

		int getSteps() {
			return steps;
		}

		void setSteps(int value) {
			steps = value;
		}

		void addSample(long timeNs, float x, float y, float z) {
			float[] currentSample = {x, y, z};
			sampleCount++;
			// Slots are filled in rotation, so after 50 samples each new one overwrites the
			// oldest.
			int ringIndex = (sampleCount) % ACCEL_RING_SIZE;
			accelX[ringIndex] = currentSample[0];
			accelY[ringIndex] = currentSample[1];
			accelZ[ringIndex] = currentSample[2];

			float[] motionVector = new float[3];
			// Until the ring fills, the mean divides by the samples seen so far because unfilled
			// slots hold 0, e.g. after 3 samples the sums are divided by 3.
			int ringSize = sampleCount > 0 ? Math.min(sampleCount, ACCEL_RING_SIZE) : ACCEL_RING_SIZE;
			motionVector[0] = sum(accelX) / ringSize;
			motionVector[1] = sum(accelY) / ringSize;
			motionVector[2] = sum(accelZ) / ringSize;
			// Dividing by the magnitude turns the mean into a unit vector pointing along gravity.
			float motionMag = magnitude(motionVector);
			motionVector[0] /= motionMag;
			motionVector[1] /= motionMag;
			motionVector[2] /= motionMag;

			// Acceleration along gravity beyond gravity itself: at rest with (0, 0, 9.8) the unit
			// vector is (0, 0, 1), so 9.8 − 9.8 = 0.
			float sampleVariance = dot(motionVector, currentSample) - motionMag;

			historyIndex++;
			varianceHistory[historyIndex % VEL_RING_SIZE] = sampleVariance;
			float variance = sum(varianceHistory);

			// A step needs the 10-sample sum to rise through 25 and more than 180 ms (in event
			// nanoseconds) since the last counted step.
			if (variance > STEP_THRESHOLD && lastVariance <= STEP_THRESHOLD) {
				if ((timeNs - lastStepTime) > STEP_DELAY_NS) {
					steps++;
					lastStepTime = timeNs;
				}
			}

			lastVariance = variance;
		}
	}
}
