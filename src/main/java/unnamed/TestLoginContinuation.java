/*
 * A raw continuation that returns the finished task itself, so the next step sees that task's
 * result or error.
 */
package unnamed;

import bolts.Continuation;
import bolts.Task;

/**
 * Runs after the test user's login (on the UI thread) and hands its result or error on unchanged.
 */
@SuppressWarnings("rawtypes")
public class TestLoginContinuation implements Continuation {
    @Override
    public Object then(Task task) {
        return task;
    }
}
