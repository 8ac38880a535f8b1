package com.talvenix.running.data;

import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.WorkoutPrefs;

public class CaloriesCalculator {

	// Оцениваем количество потраченных калорий для выполненых упражнений
	public static float getCalories(TrainingLog workout) {
		float result = 0;
		for (TrainingLog.ExerciseRecord record : workout.exercises)
			result += getEntryCalories(record);
		return result;
	}

	// Оцениваем количество потраченных калорий для выполненной секции
	private static float getEntryCalories(TrainingLog.ExerciseRecord record) {
		float weight = WorkoutPrefs.getWeight(); // Вес спортсмена

		if (weight == 0)
			return 0; // Вес еще не указан

		// Calories are speed times weight times hours, with count taken as seconds. For example,
		// 1800 s of running at 70 kg gives 8 * 70 * 0.5 = 280.
		if ("run".equals(record.type)) {
			return SPEED_KMPH * weight * (record.count / 3600.0f);
		} else if ("sprint".equals(record.type)) {
			return 15 * weight * 1.2f * (record.count / 3600.0f);
		} else if ("walk".equals(record.type)) {
			return (SPEED_KMPH - 3) * weight * 0.7f * (record.count / 3600.0f);
		}

		// Any other type adds nothing to the total.
		return 0;
	}

	private static final int SPEED_KMPH = 8;
}
