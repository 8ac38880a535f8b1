/*
 * Runs the social features end to end against a live Parse server. signIn logs in the server's
 * test user through CloudManager, and newUser signs up and names an anonymous user. post() saves a
 * workout post for whichever user is signed in, and screens are opened by building the
 * MainActivity that a Navigator call starts. Server replies arrive off the main thread, while the
 * app's continuations run on Robolectric's main looper, so checks wait through waitFor, which
 * alternates looper time with real sleep. Server data outlives each test, so names get a random
 * suffix, and follows or the private flag set on the tester are undone at the end.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.running.utils.CloudSync;
import com.talvenix.sportsprofile.fragments.FollowingFragment;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.SyncGlobals;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.CloudManager;

/**
 * The social jobs against the parse-server of stubs/parse-server (README: server.sh start),
 * signed in as its test user, with other users and their posts made through the app's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    @Test
    @Config(instrumentedPackages = "com.talvenix.running")
    public void profileShowsTheUserAndTheFinishedWorkoutsPost() throws Exception {
        // the workout service runs on Robolectric's clock, set to now
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the in-memory sync and social state before signing in.
        newProcess();
        signIn();
        // The height 1.8 and weight 72.5 are the profile values checked at the end, where the
        // height shows as "180".
        SyncGlobals.putGlobal("height", 1.8);
        SyncGlobals.putGlobal("weight", 72.5);
        Workout workout = new Workout();
        workout.setId("social-run");
        workout.addExercise(new Workout.ExerciseItem("run", 1));
        AppSettings.saveWorkout(workout);
        // GPS is switched off in the prefs, so the workout runs without location fixes.
        com.talvenix.sportsprofile.Settings2.getPrefs().edit().putBoolean("pref_gps", false).commit();
        WorkoutService.startWorkout(workout);
        ServiceController<WorkoutService> service = Robolectric.buildService(WorkoutService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // 65 s of looper time carries the one-exercise workout to its end, when the log is saved
        // and the post is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // The newest log's date identifies this run's post.
        long date = AppSettings.getStatistics(false).stream().mapToLong(log -> log.date).max().getAsLong();
        List<Post> posts = new ArrayList<>();
        waitFor(() -> {
            posts.clear();
            // Waits until the current user's latest post on the server carries that date. The list
            // is refilled on each try, so the check always sees the latest query result.
            posts.addAll(find(ParseQuery.getQuery(Post.class).whereEqualTo("user", ParseUser.getCurrentUser()).orderByDescending("createdAt").setLimit(1)));
            return !posts.isEmpty() && posts.get(0).getDate() == date;
        });

        // the result screen that the finished workout opens stops the service
        Robolectric.buildActivity(MainActivity.class).setup();
        // Delivering the stop intent queued by the result screen, then destroying the service,
        // ends the workout.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2).destroy();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.profile);
        MainActivity profile = next();
        // The profile must show the post's description, the test user's name, and the height and
        // weight.
        waitFor(() -> texts(profile).containsAll(java.util.Arrays.asList(posts.get(0).getData().optString("desc"), "Test", "Runner", "180", "72.5")));
    }

    @Test
    public void followAndUnfollowChangeBothCountsAndRelations() throws Exception {
        // The other user is created first. Its anonymous login makes it the current user, so
        // signIn has to come after it.
        ParseUser other = newUser("Followed", "Runner" + suffix(), false);
        signIn();
        ParseUser me = ParseUser.getCurrentUser();
        // The tester's count before following is read from the server, so the checks below hold
        // whatever earlier runs left behind.
        int following = fetch(me).getInt("following_count");
        MainActivity profile = open(() -> Navigator.openUser(other));
        waitFor(() -> texts(profile).contains(other.getString("last_name")));
        shadowOf(profile).clickMenuItem(R.id.follow);
        // The other user is new, so exactly one follower shows once the follow completes.
        waitFor(() -> "1".equals(((TextView) profile.findViewById(R.id.list).findViewById(R.id.followers)).getText().toString()));
        assertEquals(following + 1, fetch(me).getInt("following_count"));
        assertEquals(1, fetch(other).getInt("followers_count"));
        ParseQuery<ParseUser> followed = me.getRelation("following").getQuery();
        // The follow is also stored as a relation on the tester.
        assertEquals(1, find(followed.whereEqualTo("objectId", other.getObjectId())).size());

        shadowOf(profile).clickMenuItem(R.id.unfollow);
        waitFor(() -> "0".equals(((TextView) profile.findViewById(R.id.list).findViewById(R.id.followers)).getText().toString()));
        assertEquals(following, fetch(me).getInt("following_count"));
        assertEquals(0, fetch(other).getInt("followers_count"));
        // Unfollowing empties the other user's followers relation.
        assertTrue(find(other.getRelation("followers").getQuery()).isEmpty());
    }

    @Test
    public void newsShowsThePostsOfTheUsersFollowed() throws Exception {
        ParseUser other = newUser("News", "Runner" + suffix(), false);
        // Posted while the new user is still signed in, so the post belongs to that user.
        post(4321);
        signIn();
        // Follows through ParseManager directly, so the news screen has a followed author.
        ParseManager.follow(other).waitForCompletion();
        MainActivity news = open(() -> Navigator.openChat(ParseUser.getCurrentUser()));
        // News shows the followed user's full name with the post.
        waitFor(() -> texts(news).contains("News " + other.getString("last_name")));
        // Unfollows at the end, because the tester's follows stay on the server.
        ParseManager.unfollow(other).waitForCompletion();
    }

    @Test
    public void commentIsSentAndAFailedSendShowsTheErrorAndKeepsTheText() throws Exception {
        newUser("Commented", "Runner" + suffix(), false);
        // As in the news test, the post belongs to the user just made, and its author's name is
        // checked on the post screen.
        Post post = post(600);
        signIn();
        MainActivity comments = open(() -> Navigator.openPost(post));
        waitFor(() -> texts(comments).contains("Commented " + post.getUser().getString("last_name")));
        EditText input = comments.findViewById(R.id.text);
        ViewAnimator send = comments.findViewById(R.id.send);
        input.setText("Well run");
        send.performClick();
        waitFor(() -> texts(comments.findViewById(R.id.list)).contains("Well run"));
        // A sent comment clears the input.
        assertEquals("", input.getText().toString());

        // the newest comment is deleted, then the oldest, whose row was bound one place further up
        for (String text : new String[]{"Second", "Third"}) {
            input.setText(text);
            send.performClick();
            waitFor(() -> texts(comments.findViewById(R.id.list)).contains(text));
        }
        RecyclerView list = comments.findViewById(R.id.list);
        // Comments are listed newest first. After three sends, position 0 holds "Third" and
        // position 2 holds "Well run", which moves to position 1 once "Third" is removed.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove).performClick();
        waitFor(() -> !texts(list).contains("Third"));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.remove).performClick();
        waitFor(() -> !texts(list).contains("Well run"));
        assertTrue(texts(list).contains("Second"));

        // the server cannot be reached
        System.setProperty("parse.server", "http://127.0.0.1:9/parse");
        try {
            // Parse is initialized again so the unreachable address takes effect.
            Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("PARSE_APP_ID").build());
            input.setText("Lost words");
            send.performClick();
            // The test takes the send animator's child at index 3 as the failed state; the unsent
            // text must stay in the input.
            waitFor(() -> send.getDisplayedChild() == 3);
            assertEquals("Lost words", input.getText().toString());
        } finally {
            // Restores the real address saved by signIn for the following tests.
            System.setProperty("parse.server", System.getProperty("test.parse.server"));
        }
    }

    @Test
    public void likeAndUnlikeKeepTheCountAndMarkAfterAReload() throws Exception {
        ParseUser other = newUser("Liked", "Runner" + suffix(), false);
        Post post = post(900);
        signIn();
        MainActivity profile = open(() -> Navigator.openUser(other));
        // The user screen's like view appears once the post has loaded.
        waitFor(() -> profile.findViewById(R.id.like) != null);
        profile.findViewById(R.id.like).performClick();
        // The count reads "1" after one like.
        waitFor(() -> "1".equals(((TextView) profile.findViewById(R.id.like)).getText().toString()));

        // Dropping the in-memory likes and the sync throttle, then syncing, means the liked state
        // can only come back from the server.
        newProcess();
        CloudSync.sync();
        waitFor(() -> ParseManager.isLiked(post));
        MainActivity again = open(() -> Navigator.openUser(other));
        waitFor(() -> again.findViewById(R.id.like) != null && "1".equals(((TextView) again.findViewById(R.id.like)).getText().toString()));
        again.findViewById(R.id.like).performClick();
        // Unliking clears the count text to empty.
        waitFor(() -> "".equals(((TextView) again.findViewById(R.id.like)).getText().toString()));
        assertFalse(ParseManager.isLiked(post));
    }

    @Test
    public void followersFollowingAndTheSearchLeavePrivateUsersOut() throws Exception {
        // A shared last name lets one search match both users.
        String name = "Runner" + suffix();
        newUser("Hidden", name, true);
        ParseUser other = newUser("Shown", name, false);
        signIn();
        ParseUser me = ParseUser.getCurrentUser();
        ParseManager.follow(other).waitForCompletion();
        MainActivity followers = open(() -> Navigator.openFriends(other));
        // The followers screen of the shown user lists the tester as "Test Runner".
        waitFor(() -> texts(followers).contains("Test Runner"));
        MainActivity following = open(() -> Navigator.openProfile(me));
        waitFor(() -> texts(following).contains("Shown " + name));

        FollowingFragment screen = (FollowingFragment) following.getSupportFragmentManager().findFragmentById(R.id.container);
        // The query is lower-cased, like the lower-cased name fields that newUser stores.
        screen.setQuery(name.toLowerCase());
        // 600 ms of looper time passes before the search result is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Once the search result is listed, the shown user's name appears twice on the screen.
        waitFor(() -> texts(following).stream().filter(("Shown " + name)::equals).count() == 2);
        String hidden = following.getString(R.string.private_account_first_name) + " " + following.getString(R.string.private_account_last_name);
        // The private user appears neither by name nor under the private-account placeholder.
        assertFalse(texts(following).contains("Hidden " + name) || texts(following).contains(hidden));
        ParseManager.unfollow(other).waitForCompletion();
    }

    @Test
    public void ownFollowingListShowsItsCacheWhileTheServerCannotBeReached() throws Exception {
        String name = "Runner" + suffix();
        ParseUser other = newUser("Cached", name, false);
        signIn();
        ParseUser me = ParseUser.getCurrentUser();
        ParseManager.follow(other).waitForCompletion();
        // The first, online load of the tester's following list.
        MainActivity following = open(() -> Navigator.openProfile(me));
        waitFor(() -> texts(following).contains("Cached " + name));

        System.setProperty("parse.server", "http://127.0.0.1:9/parse");
        try {
            Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("PARSE_APP_ID").build());
            // the second opening finds the cache that the first one's failed load left
            for (int i = 0; i < 2; i++) {
                MainActivity offline = open(() -> Navigator.openProfile(me));
                // Looper time, then real sleep for the failing request, then another idle let the
                // load and its fallback finish before the texts are read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(texts(offline).contains("Cached " + name));
            }
        } finally {
            System.setProperty("parse.server", System.getProperty("test.parse.server"));
            // Initialized again with the real server, so the unfollow reaches it.
            Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("PARSE_APP_ID").build());
            ParseManager.unfollow(other).waitForCompletion();
        }
    }

    @Test
    public void ownPrivateProfileStillOpensItsFollowingAndFollowers() throws Exception {
        signIn();
        ParseUser me = ParseUser.getCurrentUser();
        // The tester is made private on the server; the finally block undoes this, since every
        // test shares the account.
        me.put("private", true);
        me.save();
        try {
            MainActivity profile = open(() -> Navigator.openUser(me));
            shadowOf(profile).clickMenuItem(R.id.following);
            // Even while private, the profile's own menu starts the following and followers
            // screens, and each intent names its fragment class in the "fragment" extra.
            assertEquals(FollowingFragment.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("fragment"));
            shadowOf(profile).clickMenuItem(R.id.followers);
            assertEquals(com.talvenix.sportsprofile.fragments.FollowersFragment.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("fragment"));
        } finally {
            me.put("private", false);
            me.save();
        }
    }

    private static String suffix() {
        // Six characters of a random UUID keep each run's names distinct on the shared server.
        return UUID.randomUUID().toString().substring(0, 6);
    }

    /** A post of the current user's finished workout, as WorkoutService2 makes and sends it. */
    private static Post post(long duration) throws Exception {
        // The log stands for a finished run of the given duration, with one run exercise of that
        // length.
        TrainingLog log = new TrainingLog();
        log.date = System.currentTimeMillis();
        log.duration = duration;
        log.addExercise("run", (int) duration);
        Post post = WorkoutUtils.createPost(RuntimeEnvironment.getApplication(), log);
        // Pinned to the local "WALL" store and then saved to the server, each step awaited, so the
        // post exists before the test goes on.
        post.pinInBackground("WALL").waitForCompletion();
        post.saveEventually().waitForCompletion();
        return post;
    }

    private static ParseUser fetch(ParseUser user) throws Exception {
        // Reads the user again from the server, so the counts are the stored ones.
        return ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
    }

    private static <T extends com.parse.ParseObject> List<T> find(ParseQuery<T> query) {
        try {
            return query.find();
        } catch (com.parse.ParseException e) {
            // Query failures become assertion errors, so the lambdas passed to waitFor can call
            // find without handling a checked exception.
            throw new AssertionError(e);
        }
    }

    /** A new process: the app's in-memory state (sync throttle, likes and follows) starts empty. */
    private static void newProcess() throws Exception {
        // Setting lastSyncTime to 0 lets the next CloudSync.sync run at once.
        for (String field : new String[]{"lastSyncTime"}) {
            java.lang.reflect.Field f = CloudSync.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setLong(null, 0);
        }
        // Null lists of liked posts and followed users, as in a process that has not loaded them
        // yet.
        for (String field : new String[]{"likedPostIds", "followingIds"}) {
            java.lang.reflect.Field f = ParseManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The test-user login of SettingsCloudFragment, with the user that server.sh makes. */
    private static void signIn() throws Exception {
        // The configured server address is kept once under test.parse.server, so tests that point
        // Parse elsewhere can restore it.
        if (System.getProperty("test.parse.server") == null)
            System.setProperty("test.parse.server", System.getProperty("parse.server"));
        HashMap<String, String> params = new HashMap<>();
        params.put("username", "tester");
        params.put("password", "test-password");
        CloudManager.usernameField = "username";
        CloudManager.loginParams = params;
        // Logs in with the fields set above; the task must finish without a fault.
        bolts.Task<ParseUser> task = CloudManager.loginTask(true);
        task.waitForCompletion();
        assertFalse(task.isFaulted());
    }

    /** Another user, signed in (anonymous sign-up) and named as the app names a new user. */
    private static ParseUser newUser(String first, String last, boolean isPrivate) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HashMap<String, String> auth = new HashMap<>();
        auth.put("id", UUID.randomUUID().toString());
        // An anonymous login with a random id creates a new server user and signs it in.
        bolts.Task<ParseUser> task = ParseUser.logInWithInBackground("anonymous", auth);
        task.waitForCompletion();
        ParseUser user = task.getResult();
        user.put("first_name", first);
        // Lower-cased copies of the names are stored next to them; the search test queries in
        // lower case.
        user.put("first_name_l", first.toLowerCase());
        user.put("last_name", last);
        user.put("last_name_l", last.toLowerCase());
        user.put("private", isPrivate);
        user.save();
        return user;
    }

    /** The screen that a Navigator call starts (in MainActivity, as the app joins them). */
    private static MainActivity open(Runnable navigation) {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The Navigator call only records the started intent; next() builds the activity from it.
        navigation.run();
        return next();
    }

    private static MainActivity next() {
        // The intent is read from the application's shadow, where the started activity was
        // recorded.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> texts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first over the view tree, so text in list rows, toolbars and inputs counts as
        // well, since an EditText is a TextView.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Runs the main looper (where the app's continuations run) until done, at most about 20 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 400 rounds of 20 ms looper time and 50 ms real sleep allow about 20 s of real
            // waiting before the test fails.
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }
    }
}
