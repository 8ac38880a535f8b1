/*
 * Lets the user pick an image from the names listed in the images XML resource, shown in a
 * three-column grid. The names are read into imageNames before super.onCreate. The same list is
 * handed to the adapter, so a clicked position maps straight back to a name. A click returns that
 * name in the "image" extra with RESULT_OK and finishes the activity.
 */
package com.talvenix.running.activities;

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

import androidx.appcompat.app.ActionBar;
import com.talvenix.running.adapters.ImageAdapter;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import unnamed.ThemedActivity;

public class SelectImageActivity extends ThemedActivity implements RecyclerClickHandler.OnItemClickListener {

    public RecyclerView recyclerView;
    public ImageAdapter adapter;

    /**
     * Holds the names in the order of the image elements in the XML. Grid positions index into it.
     */
    public ArrayList<String> imageNames;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int theme = Theme.getThemeResId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        themeApplied = true;

        // собираем все названия картинок
        imageNames = new ArrayList<>();
        // Each "image" start tag adds its name attribute, which is null if the attribute is
        // absent. If parsing fails, the stack trace is printed and the names read so far are kept.
        try {
            Resources r = Program.appContext.getResources();
            XmlResourceParser xpp = r.getXml(R.xml.images);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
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
        setSupportActionBar(toolbar);
        toolbar.setBackInvokedCallbackEnabled(true);
        // getSupportActionBar is read after the setup above, so it returns the toolbar-backed bar
        // when a toolbar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.title_choose_image);
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);

        // Three columns, so for example position 4 is the second cell of the second row.
        int spanCount = 3;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ImageAdapter();
        adapter.setImages(imageNames);
        recyclerView.setAdapter(adapter);

        // The handler is not kept in a field. It sends item clicks to onItemClick through this
        // listener.
        new RecyclerClickHandler(recyclerView, this);
    }

    @Override
    public final void onItemClick(RecyclerView parent, View clickedView, int position) {
        Intent result = new Intent();
        // The position indexes the same list the adapter shows, so position 4 returns the fifth
        // name.
        result.putExtra("image", imageNames.get(position));
        // When the activity is embedded in a parent activity, the parent also gets the result.
        if (getParent() != null) {
            getParent().setResult(RESULT_OK, result);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button acts like Back.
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
