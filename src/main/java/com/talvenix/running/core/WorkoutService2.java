/*
 * Runs a timed interval workout as a foreground service. Static helpers send start, pause, resume
 * and stop as intent extras to onStartCommand, which builds the shared static state. A Runnable
 * reposted every 200 ms calls tick, which derives remaining times from the wall clock, plays
 * beeps, vibrations and spoken cues, and steps through the workout's exercises until finishWorkout
 * records a TrainingLog. Progress goes to WorkoutPrefs as JSON every tenth tick and at each
 * exercise start, pause and finish. restoreState reloads it when the sticky service restarts with
 * a null intent, and subclasses supply the notification and the speech.
 */
package com.talvenix.running.core;

import bolts.Continuation;
import bolts.Task;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talvenix.running.data.CaloriesCalculator;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.data.TrackStorage;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.running.tracking.StepTracker;
import com.talvenix.running.tracking.TrackRecorder;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.SyncUtils;

import java.util.List;

import org.json.JSONObject;

public abstract class WorkoutService2 extends Service {
    /**
     * Snapshot exposed through the static state field; times are milliseconds, and steps and
     * distance are copied from the trackers on each tick.
     */
    static public class WorkoutState {
        public enum Status {
            Working,
            Complete
        }

        public Status status;
        /**
         * Set only for plan workouts started from a level and null for a saved workout started by
         * id; saveState uses this to choose what to store.
         */
        public DataRecord level;
        public int currentDay;
        public Workout workout;
        public Workout.ExerciseItem currentExercise;
        public long workoutTimeRemaining;
        public long exerciseTimeRemaining;
        public int steps;
        public double distance;
    }

    /**
     * Static, so it can be read without binding (onBind returns null); onDestroy sets it back to
     * null.
     */
    static public WorkoutState state;
    static private TrainingLog statistics;

    static private StepTracker stepCounter;
    static private TrackRecorder trackRecorder;

    /**
     * Workout time remaining, in ms, at which the halfway cue fires; it is set to 0 once the cue
     * has fired.
     */
    static private long halfWayPoint;
    /**
     * Wall-clock start of the current exercise; resume shifts it forward so paused time is not
     * counted.
     */
    static private long exerciseStartTime;

    private int exerciseIndex;
    /**
     * Countdown threshold in ms: a beep plays when the exercise's remaining time drops below it,
     * and each beep lowers it by 1000.
     */
    private long timeToPlay = 4000;
    /**
     * Next per-minute threshold in ms, reset at each exercise start to the exercise length minus
     * one minute.
     */
    private long everyMinuteSoundTime = 0;

    static private boolean paused = false;
    static protected boolean stopped = false;
    static private int notifyCounter = 0;

    private Handler handler = new Handler();

    protected Vibrator vibrator;
    private SoundPool soundPool;
    private int beepId;
    private int beepLongId;

    private PowerManager.WakeLock wakeLock;
    private NotificationManagerCompat notificationManager;

    protected static void sendStartWorkoutCommand(Context context, Class<?> cls, Workout workout) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", "start");
        intent.putExtra("workout", workout.getId());
        // Only the id is sent; onStartCommand looks the workout up again with
        // WorkoutPrefs.findWorkout.
        ContextCompat.startForegroundService(context, intent);
    }

    protected static void sendStartLevelCommand(Context context, Class<?> cls, DataRecord level, int currentDay) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", "start");
        intent.putExtra("level", level.type);
        // The type is read back with getIntExtra, and the workout is rebuilt from the level and
        // day rather than passed in.
        intent.putExtra("currentDay", currentDay);
        ContextCompat.startForegroundService(context, intent);
    }

    protected static void sendStopCommand(Context context, Class<?> cls) {
        // Set before the intent is delivered, so tick stops acting at once in this process.
        stopped = true;
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", "stop");
        context.startService(intent);
    }

    protected static void sendPauseCommand(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", "pause");
        context.startService(intent);
    }

    protected static void sendResumeCommand(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", "resume");
        context.startService(intent);
    }

    public static boolean isPaused() {
        return paused;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("### WorkoutService", "onCreate");
        super.onCreate();
        stopped = false;
        // Both beeps are loaded here so playSound can use their ids later; two streams cover the
        // short and the long beep.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(this, AppResources.RawResources.beep, 1);
        beepLongId = soundPool.load(this, AppResources.RawResources.beep_long, 1);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the tick loop keeps
        // firing.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        if (!wakeLock.isHeld())
            wakeLock.acquire();

        notificationManager = NotificationManagerCompat.from(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Starts the 200 ms tick loop at once; tick returns early until a start command or a
        // restore fills state.
        tickTask.run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("### WorkoutService", "onStartCommand");
        // START_STICKY redelivers a null intent after the process was killed, so state is rebuilt
        // from WorkoutPrefs instead of from extras.
        if (intent == null) {
            Log.d("### WorkoutService", "restore");
            restoreState();
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(621091193, notification);
            }
        } else {
            String command = intent.getStringExtra("command");
            if ("start".equals(command)) {
                Log.d("### WorkoutService", "start");

                exerciseIndex = 0;
                paused = false;
                stopped = false;

                state = new WorkoutState();
                state.status = WorkoutState.Status.Working;
                state.currentDay = intent.getIntExtra("currentDay", 0);
                if (intent.hasExtra("level")) {
                    state.level = LevelsLoader.getLevel(this, intent.getIntExtra("level", 0));
                    state.workout = PlanLoader.getWorkout(this, state.level, state.currentDay);
                } else {
                    state.workout = WorkoutPrefs.findWorkout(intent.getStringExtra("workout"));
                }
                // getTotalTime is in minutes; 20 minutes gives 1,200,000 ms.
                state.workoutTimeRemaining = state.workout.getTotalTime() * 60 * 1000;
                halfWayPoint = state.workout.getTotalTime() * 60 * 1000 / 2;
                // A halfway point on a whole minute is lowered by 30 s, because exercise lengths
                // are whole minutes and per-minute beeps fall there. Twenty minutes gives 600,000,
                // which becomes 570,000; 15 minutes gives 450,000, which stays.
                if ((halfWayPoint % 60000L) == 0) {
                    halfWayPoint -= 30000;
                }

                statistics = new TrainingLog();
                statistics.date = System.currentTimeMillis();

                stepCounter = new StepTracker();
                // Passes null where restoreState passes the saved tracker JSON.
                stepCounter.start(this, null);

                if (WorkoutPrefs.isDistanceEnabled()) {
                    trackRecorder = new TrackRecorder();
                    trackRecorder.start(this, null);
                }

                // state.currentExercise is still null here, so this first call adds nothing to
                // statistics.
                startExercise();

                Notification notification = createNotification();
                if (notification != null) {
                    startForeground(621091193, notification);
                }
            } else if ("pause".equals(command)) {
                Log.d("### WorkoutService", "pause");
                paused = true;
                // Freezing works through the early return in tick: exerciseTimeRemaining keeps its
                // value from the last tick before the pause.
                saveState();
            } else if ("resume".equals(command)) {
                Log.d("### WorkoutService", "resume");
                if (paused) {
                    paused = false;
                    // Moves the start so that exercise length minus elapsed time equals the frozen
                    // remaining time. A 5-minute exercise paused with 120,000 ms left gets now -
                    // 300,000 + 120,000 = now - 180,000, and the next tick computes 120,000 again.
                    exerciseStartTime = System.currentTimeMillis() - state.currentExercise.time * 60 * 1000 + state.exerciseTimeRemaining;
                }
            } else if ("stop".equals(command)) {
                Log.d("### WorkoutService", "stop");
                stopped = true;
                stopForeground(true);
                // stopSelf leads to onDestroy, which ends the tick loop and tears down the
                // trackers and the wake lock.
                stopSelf();
            } else {
                Log.d("### WorkoutService", "unknown command");
            }
        }
        // START_STICKY makes the system recreate the service after a kill and call this method
        // with the null intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("### WorkoutService", "onDestroy");
        try {
            stopped = true;
            stopForeground(true);
            if (handler != null) {
                handler.removeCallbacks(tickTask);
                // A null handler also ends the tick loop, since tickTask reposts only while
                // handler is non-null.
                handler = null;
            }

            state = null;

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (stepCounter != null) {
                stepCounter.stop();
                stepCounter = null;
            }
            if (trackRecorder != null) {
                trackRecorder.stop();
                trackRecorder = null;
            }
            NotificationManagerCompat.from(this).cancel(621091193);
            paused = false;
            soundPool.release();
            soundPool = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    protected void vibrate(long ms) {
        if (vibrator == null) {
            return;
        }

        vibrator.vibrate(ms);
    }

    private void playSound(int soundId) {
        if (soundPool == null) {
            return;
        }
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }

    private void saveState() {
        try {
            JSONObject json = new JSONObject();
            // Start times are absolute wall-clock values, so after a restore the remaining time of
            // an unpaused exercise includes the time the process was down.
            json.put("currentExerciseIndex", exerciseIndex);
            json.put("timeToPlay", timeToPlay);
            json.put("everyMinuteSoundTime", everyMinuteSoundTime);
            json.put("halfWayPoint", halfWayPoint);
            json.put("exerciseStartTime", exerciseStartTime);
            json.put("isPaused", paused);
            if (state != null) {
                JSONObject json2 = new JSONObject();
                // Status is stored as 0 for Working and 1 for Complete.
                json2.put("status", state.status.equals(WorkoutState.Status.Working) ? 0 : 1);
                // A level workout is stored as level type and day so it can be rebuilt from the
                // plan; any other workout is stored as its id.
                if (state.level != null) {
                    json2.put("level", state.level.type);
                    json2.put("currentDay", state.currentDay);
                } else {
                    json2.put("workout", state.workout.getId());
                }
                json2.put("workoutTimeRemaining", state.workoutTimeRemaining);
                json2.put("exerciseTimeRemaining", state.exerciseTimeRemaining);
                json2.put("distance", state.distance);
                json2.put("steps", state.steps);
                json.put("state", json2);
            }
            if (statistics != null) {
                json.put("statistics", statistics.toJson());
            }
            if (stepCounter != null) {
                json.put("stepCounter", stepCounter.toJson());
            }
            if (trackRecorder != null) {
                json.put("trackRecorder", trackRecorder.toJson());
            }
            WorkoutPrefs.setWorkoutState(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreState() {
        try {
            Log.d("### WorkoutService", "restoreState");
            String str = WorkoutPrefs.getWorkoutState();
            if (TextUtils.isEmpty(str)) {
                return;
            }
            JSONObject json = new JSONObject(str);
            exerciseIndex = json.optInt("currentExerciseIndex", 0);
            timeToPlay = json.optLong("timeToPlay", 0);
            everyMinuteSoundTime = json.optLong("everyMinuteSoundTime", 0);
            halfWayPoint = json.optLong("halfWayPoint", 0);
            exerciseStartTime = json.optLong("exerciseStartTime", 0);
            paused = json.optBoolean("isPaused", false);
            JSONObject json2 = json.optJSONObject("state");
            if (json2 != null) {
                state = new WorkoutState();
                state.status = json2.optInt("status", 0) == 0 ? WorkoutState.Status.Working : WorkoutState.Status.Complete;
                if (json2.has("level")) {
                    state.level = LevelsLoader.getLevel(this, json2.optInt("level", 1));
                    state.currentDay = json2.optInt("currentDay", 0);
                    state.workout = PlanLoader.getWorkout(this, state.level, state.currentDay);
                } else {
                    state.workout = WorkoutPrefs.findWorkout(json2.optString("workout"));
                }
                // After a finished workout the saved index equals the exercise count, so
                // currentExercise stays null; the Complete status then stops tick before it is
                // used.
                if (exerciseIndex < state.workout.getExerciseCount()) {
                    state.currentExercise = state.workout.getExercise(exerciseIndex);
                }
                state.workoutTimeRemaining = json2.optLong("workoutTimeRemaining", 0);
                state.exerciseTimeRemaining = json2.optLong("exerciseTimeRemaining", 0);
                state.distance = json2.optDouble("distance", 0.0);
                state.steps = json2.optInt("steps", 0);
            }
            json2 = json.optJSONObject("statistics");
            if (json2 != null) {
                statistics = TrainingLog.fromJson(json2);
            }

            // Trackers are always recreated and given their saved JSON, or null when none was
            // saved; the track recorder is recreated only while distance tracking is enabled.
            stepCounter = new StepTracker();
            stepCounter.start(this, json.optJSONObject("stepCounter"));
            if (WorkoutPrefs.isDistanceEnabled()) {
                trackRecorder = new TrackRecorder();
                trackRecorder.start(this, json.optJSONObject("trackRecorder"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tick() {
        if (state == null || stopped) {
            return;
        }
        if (state.status == WorkoutState.Status.Complete) {
            return;
        }
        if (paused) {
            return;
        }

        tickCount++;
        // At the 200 ms tick period this saves about every 2 seconds.
        if ((tickCount % 10) == 0) {
            saveState();
        }

        // Derived from the wall clock rather than counted down, so late ticks do not drift the
        // timer. A 3-minute exercise started 45,000 ms ago gives 180,000 - 45,000 = 135,000.
        state.exerciseTimeRemaining = state.currentExercise.time * 60 * 1000 - (System.currentTimeMillis() - exerciseStartTime);
        state.workoutTimeRemaining = getRemainingTotalTime();
        if (stepCounter != null) {
            state.steps = stepCounter.getSteps();
        }
        if (trackRecorder != null) {
            state.distance = trackRecorder.getDistance();
            trackRecorder.restartIfStale(this);
        }

        // Throttled updates run only on API 21 to 25 and when the preference allows; otherwise the
        // notification changes only when an exercise starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !WorkoutPrefs.isOnlyExerciseChanging()) {
            updateNotification(false);
        }

        if (state.exerciseTimeRemaining <= 0) {
            // The long beep and 700 ms vibration mark the end of a segment, and they are skipped
            // while exerciseStartTime is 0.
            if (exerciseStartTime != 0) {
                playSound(beepLongId);
                vibrate(700);
            }
            exerciseIndex++;
            // Passing the last index ends the workout and leaves exerciseIndex equal to the count.
            if (exerciseIndex >= state.workout.getExerciseCount()) {
                finishWorkout();
            } else {
                startExercise();
            }
            return;
        }

        // Zeroing halfWayPoint makes this fire once; the end of the workout is caught by the
        // branch above before the remaining time can reach 0.
        if (state.workoutTimeRemaining <= halfWayPoint) {
            halfWayPoint = 0;
            playSound(beepLongId);
            vibrate(700);
            if (WorkoutPrefs.isHalfWayVoiceEnabled()) {
                final String announcement = getString(AppResources.StringResources.half_way_point);
                // The announcement waits 700 ms, the length of the vibration just started.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        announce(announcement);
                    }
                }, 700);
            }
        }

        // Final countdown: run and sprint start at 2000, giving beeps below 2 s and 1 s, and other
        // types start at 4000 for four beeps. In the same tick this takes priority over the
        // per-minute cue.
        if (state.exerciseTimeRemaining < timeToPlay) {
            playSound(beepId);
            vibrate(300);
            timeToPlay -= 1000;
        } else if (state.exerciseTimeRemaining < everyMinuteSoundTime) {
            // Per-minute cues are given only for run and sprint, and they stop once the threshold
            // reaches 0.
            if (("run".equals(state.currentExercise.type) || "sprint".equals(state.currentExercise.type)) && (everyMinuteSoundTime > 0)) {
                playSound(beepId);
                vibrate(300);
                if (WorkoutPrefs.isRemainingVoiceEnabled()) {
                    // For a 5-minute run the first threshold is 240,000, so the first cue says 4
                    // minutes, then 3, 2 and 1 as it falls by 60,000.
                    int minutes = ((int) everyMinuteSoundTime) / 60000;
                    final String announcement = getResources().getQuantityString(AppResources.PluralResources.minutes_remaining, minutes, minutes);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            announce(announcement);
                        }
                    }, 300);
                }
                everyMinuteSoundTime -= 60000;
            }
        }
    }

    /**
     * Counts only active ticks for the every-tenth save; paused and finished ticks do not advance
     * it.
     */
    private int tickCount = 0;

    public static void saveStatistics() {
        if (state != null && statistics != null) {
            // Appends the current exercise's elapsed seconds; this is how the final exercise is
            // recorded, because startExercise records only the exercise before the new one.
            statistics.addExercise(state.currentExercise.type, (int) (System.currentTimeMillis() - exerciseStartTime) / 1000);
            statistics.duration = (System.currentTimeMillis() - statistics.date) / 1000;
            // Computed after exercises and duration are filled in, since the value is derived from
            // this log.
            statistics.calories = CaloriesCalculator.getCalories(statistics);
            if (stepCounter != null) {
                statistics.steps = stepCounter.getSteps();
            }
            if (trackRecorder != null) {
                statistics.distance = (int) trackRecorder.getDistance();
                List<Location> locations = trackRecorder.getLocations();
                if (locations != null && !locations.isEmpty()) {
                    // The first recorded location becomes the log's location, and the full track
                    // is stored separately under the log's date.
                    statistics.location = locations.get(0);
                    TrackStorage.saveTrack(statistics.date, trackRecorder.getLocations());
                }
            }
            // Whenever the value returned by addStatistic is a multiple of 5, setActivated(false)
            // is called.
            if (WorkoutPrefs.addStatistic(statistics) % 5 == 0) {
                WorkoutPrefs.setActivated(false);
            }
        }
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            tick();
            if (handler != null && !stopped) {
                // Reposting from inside run forms the loop, which ends once stopped is set or
                // onDestroy clears handler.
                handler.postDelayed(tickTask, 200);
            }
        }
    };

    private void updateNotification(boolean force) {
        try {
            if (!force) {
                notifyCounter++;
                // Unforced calls post only on every fifth call, about once a second at the 200 ms
                // tick.
                if (notifyCounter < 5) {
                    return;
                }
            }
            notifyCounter = 0;
            Notification notification = createNotification();
            // Nothing is posted after a stop, so a late update cannot bring the notification back.
            if (notification != null && !stopped) {
                NotificationManagerCompat.from(this).notify(621091193, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning null skips startForeground in onStartCommand.
     */
    protected abstract Notification createNotification();

    protected abstract void announce(String text);

    private long getRemainingTotalTime() {
        // Adds the minutes of the exercises after the current one to the current remaining time.
        // For [5, 3, 2] at index 0 with 90,000 ms left: (3 + 2) * 60,000 + 90,000 = 390,000.
        int sum = 0;
        for (int i = exerciseIndex + 1; i < state.workout.getExerciseCount(); i++) {
            sum += state.workout.getExercise(i).time;
        }
        return sum * 60 * 1000 + state.exerciseTimeRemaining;
    }

    private void startExercise() {
        // The previous exercise is recorded before exerciseStartTime is reset; in the other order
        // it would be recorded as about zero seconds.
        if (state.currentExercise != null) {
            statistics.addExercise(state.currentExercise.type, (int) (System.currentTimeMillis() - exerciseStartTime) / 1000);
        }
        exerciseStartTime = System.currentTimeMillis();
        state.currentExercise = state.workout.getExercise(exerciseIndex);
        state.exerciseTimeRemaining = state.currentExercise.time * 60 * 1000;
        timeToPlay = ("run".equals(state.currentExercise.type) || "sprint".equals(state.currentExercise.type)) ? 2000 : 4000;
        // The first per-minute threshold is one minute under the exercise length.
        everyMinuteSoundTime = (state.exerciseTimeRemaining - 60000);

        final String announcement = PlanLoader.describeSegment(this, state.currentExercise);
        // The 700 ms delay matches the vibration played when the previous segment ended.
        handler.postDelayed(new Runnable() {
            public void run() {
                announce(announcement);
            }
        }, 700);

        // Forced, so the notification shows the new exercise even on versions where tick never
        // updates it.
        updateNotification(true);

        if (trackRecorder != null) {
            trackRecorder.setExercise(state.currentExercise.type);
        }
        saveState();
    }

    private void finishWorkout() {
        // Trackers are stopped before saveStatistics, which still reads their final steps and
        // distance.
        if (stepCounter != null) {
            stepCounter.stop();
        }
        if (trackRecorder != null) {
            trackRecorder.stop();
        }
        state.status = WorkoutState.Status.Complete;
        saveState();
        // Only finishing the plan's current day advances it, so repeating an earlier day leaves
        // progress unchanged.
        if (state.level != null && state.currentDay == WorkoutPrefs.getCurrentDay(state.level.type)) {
            WorkoutPrefs.setCurrentDay(state.level.type, state.currentDay + 1);
        }
        announce(getString(AppResources.StringResources.workout_is_over));

        saveStatistics();
        if (ParseManager.isGoogleLinked()) {
            final Post post = WorkoutUtils.createPost(this, statistics);
            if (post != null) {
                // The remote save starts only from the continuation, after the local pin task has
                // finished.
                post.pinInBackground("WALL").continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        post.saveEventually();
                        return null;
                    }
                });
                SyncUtils.sync();
            }
        }
    }
}
