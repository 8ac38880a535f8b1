package com.talvenix.running.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.Program;
import com.talvenix.running.R;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import unnamed.CompatActionBar;
import unnamed.CompatDelegateImpl;
import unnamed.DecorActionBar;
import unnamed.Errors;
import unnamed.ImageAdapter;
import unnamed.ItemClickHelper;
import unnamed.ThemeHelper;
import unnamed.ThemedActivity;
import unnamed.ToolbarBackedActionBar;

/**
 * Shows the image names from R.xml.images in a grid and returns the chosen name in the "image"
 * extra.
 */
public class SelectImageActivity extends ThemedActivity implements ItemClickHelper.OnItemClickListener {

    public RecyclerView recyclerView;
    public ImageAdapter adapter;

    public ArrayList<String> imageNames;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int theme = ThemeHelper.getThemeId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        themeApplied = true;

        // собираем все названия картинок
        imageNames = new ArrayList<>();
        try {
            Resources r = Program.appContext.getResources();
            XmlResourceParser xpp = r.getXml(R.xml.images);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, which "image".equals tolerates.
                String curTag = xpp.getName();
                if (eventType == XmlPullParser.START_TAG && "image".equals(curTag)) {
                    String id = xpp.getAttributeValue(null, "name");
                    imageNames.add(id);
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        CompatDelegateImpl delegate = (CompatDelegateImpl) getCompatDelegate();
        Object host = delegate.host;
        if (host instanceof Activity) {
            delegate.ensureSubDecor();
            CompatActionBar currentBar = delegate.actionBar;
            if (currentBar instanceof DecorActionBar) {
                Errors.illegalState("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
                return;
            }
            delegate.menuInflater = null;
            if (currentBar != null) {
                currentBar.destroy();
            }
            delegate.actionBar = null;
            if (toolbar != null) {
                ToolbarBackedActionBar toolbarBar = new ToolbarBackedActionBar(toolbar, ((Activity) host).getTitle(), delegate.windowCallback);
                delegate.actionBar = toolbarBar;
                delegate.windowCallback.menuCallback = toolbarBar.menuCallback;
                toolbar.setBackInvokedCallbackEnabled(true);
            } else {
                delegate.windowCallback.menuCallback = null;
            }
            delegate.invalidateOptionsMenu();
        }
        // getCompatActionBar is read after the setup above, so it returns the toolbar-backed bar
        // when a toolbar exists.
        CompatActionBar actionBar = getCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.title_choose_image);
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);

        // Three columns regardless of screen width.
        int spanCount = 3;
        GridLayoutManager layoutManager = new GridLayoutManager(spanCount);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ImageAdapter();
        // The adapter shares the imageNames list, so a click position is also an index into
        // imageNames.
        adapter.items = imageNames;
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);

        new ItemClickHelper(recyclerView, this);
    }

    @Override
    public final void onItemClick(RecyclerView parent, View clickedView, int position) {
        Intent result = new Intent();
        result.putExtra("image", imageNames.get(position));
        // When hosted in a parent activity, the parent also gets the result.
        if (getParent() != null) {
            getParent().setResult(RESULT_OK, result);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back, so no result is set and the caller sees RESULT_CANCELED.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
