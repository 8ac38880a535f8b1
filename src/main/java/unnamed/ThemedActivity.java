/*
 * Applies the chosen theme before AppCompatActivity.onCreate runs, since the theme must be in
 * place before the window and its views are created.
 */
package unnamed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvenix.running.utils.Theme;

/**
 * An activity in the app's chosen theme. A subclass that set the theme itself before
 * super.onCreate marks it with themeApplied.
 */
public class ThemedActivity extends AppCompatActivity {
    /**
     * False by default; a subclass sets it to true before calling super.onCreate to skip
     * applyTheme.
     */
    public boolean themeApplied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!themeApplied)
            Theme.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
