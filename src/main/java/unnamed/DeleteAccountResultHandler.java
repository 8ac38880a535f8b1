/*
 * A continuation that does not read the previous task, and returns a background logout of the
 * current user as the next task of the chain.
 */
package unnamed;

import com.parse.ParseUser;

import bolts.Continuation;
import bolts.Task;

/**
 * After the server deleted the account: logs its user out here.
 */
@SuppressWarnings("rawtypes")
public class DeleteAccountResultHandler implements Continuation {
    @Override
    public Object then(Task task) {
        return ParseUser.logOutInBackground();
    }
}
