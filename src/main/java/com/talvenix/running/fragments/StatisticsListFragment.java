/*
 * Lists saved workouts and lets the user select and delete them. reloadStatistics loads the list
 * from AppSettings at start, on a local "statistics.updated" broadcast and after deletion. It ends
 * in updateMenuItems, which keeps the menu items, the title and the empty view in step with the
 * adapter's selection. While anything is selected, taps toggle selection instead of opening a
 * workout, and Back or Home clear it. Deletion asks for confirmation, removes the rows from the
 * adapter and from storage, then merges with the cloud copy when a Google account is linked.
 */
package com.talvenix.running.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.StatisticsAdapter;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.utils.CloudSync;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.feed.ListDividerDecoration;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.List;

public class StatisticsListFragment extends BaseFragment implements RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnItemLongClickListener {
    /**
     * Ids of the menu items added in code by onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_DELETE = 101;
    private static final int MENU_SELECT_ALL = 102;

    private StatisticsAdapter adapter;
    private RecyclerClickHandler selectionManager;
    private RecyclerView listView;
    private View emptyView;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView through
     * LocalBroadcastManager, so it only hears broadcasts sent inside this app.
     */
    private BroadcastReceiver statisticsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "statistics.updated":
                    reloadStatistics();
                    break;
            }
        }
    };
    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can change item visibility later; null
     * until then, which makes updateMenuItems return early.
     */
    private Menu menu;

    private void reloadStatistics() {
        // No-op until the adapter has been created in onActivityCreated.
        if (adapter == null) return;

        List<TrainingLog> workouts = AppSettings.loadStatistics(false);
        adapter.setDays(workouts);
        // The menu update also shows or hides the empty view.
        updateMenuItems();
    }

    private void refreshFromCloud() {
        // Without a linked Google account the cloud merge is skipped.
        if (!ParseManager.isGoogleLinked()) return;

        CloudSync.mergeStatistics().continueWith(new bolts.Continuation<Boolean, Void>() {
            @Override
            public Void then(bolts.Task<Boolean> task) {
                // Only a true result reloads the list and menu; the continuation runs on the UI
                // thread, so it can touch the adapter.
                if (task.getResult().booleanValue()) {
                    List<TrainingLog> workouts = AppSettings.loadStatistics(false);
                    adapter.setDays(workouts);
                    updateMenuItems();
                }
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    private void showDeleteConfirmation() {
        androidx.appcompat.app.AlertDialog.Builder dlgAlert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(R.string.delete);
        dlgAlert.setMessage(R.string.question_delete_statistics);
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        // A null listener on No just dismisses the dialog, and the selection stays as it was.
        dlgAlert.setNegativeButton(R.string.no, null);
        dlgAlert.show();
    }

    private void deleteSelected() {
        // The removed workouts are taken from the adapter and then deleted from storage.
        List<TrainingLog> days = adapter.removeSelected();
        AppSettings.deleteStatistics(days);
        // Reloaded from storage, so the summary row shows the totals of what is left.
        reloadStatistics();
        // Runs after the local delete; its continuation reloads again only if the merge reports
        // true.
        refreshFromCloud();
        updateMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (RecyclerView) root.findViewById(R.id.list);
        emptyView = root.findViewById(R.id.emptyView);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(Program.getContext()).unregisterReceiver(statisticsReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is created and filled before super.onActivityCreated, so menu and broadcast
        // callbacks from here on find a non-null adapter.
        adapter = new StatisticsAdapter();

        reloadStatistics();
        super.onActivityCreated(savedInstanceState);

        listView.addItemDecoration(new ListDividerDecoration(getActivity()));
        listView.setLayoutManager(new LinearLayoutManager(Program.getContext()));
        listView.setAdapter(adapter);
        // Taps and long taps on listView reach onItemClick and onItemLongClick through this
        // handler.
        selectionManager = new RecyclerClickHandler(listView, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("statistics.updated");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(Program.getContext()).registerReceiver(statisticsReceiver, filter);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        int type = adapter.getItemViewType(position);
        // Rows of any other view type are ignored.
        if (type != StatisticsAdapter.TYPE_ITEM) return;

        // With a selection active, a tap toggles the row just like a long tap; otherwise it opens
        // that workout's summary.
        if (adapter.hasSelection()) {
            onItemLongClick(recyclerView, itemView, position);
        } else {
            Navigator.openStatisticsSummary(adapter.getDay(position));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes Back while a selection exists; the next Back then leaves the
        // screen as usual.
        if (adapter.hasSelection()) {
            adapter.clearSelection();
            updateMenuItems();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemLongClick(RecyclerView recyclerView, View itemView, int position) {
        int type = adapter.getItemViewType(position);
        if (type != StatisticsAdapter.TYPE_ITEM) return;

        adapter.toggleSelection(position);
        updateMenuItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        if (getActivity() == null) return;

        // Items are added only when missing, so repeated calls with the same menu do not duplicate
        // them; they start hidden and updateMenuItems decides their visibility.
        if (this.menu.findItem(MENU_SELECT_ALL) == null) {
            MenuItem menuItem = this.menu.add(0, MENU_SELECT_ALL, 0, R.string.select_all);
            menuItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.select_all, -1));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setVisible(false);
        }
        if (this.menu.findItem(MENU_DELETE) == null) {
            MenuItem menuItem = this.menu.add(0, MENU_DELETE, 0, R.string.delete);
            menuItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.delete, -1));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setVisible(false);
        }

        updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case MENU_DELETE:
                showDeleteConfirmation();
                return true;
            case MENU_SELECT_ALL:
                adapter.selectAll();
                updateMenuItems();
                return true;
            case android.R.id.home:
                // Home is always consumed here and only clears the selection. It never reaches
                // super.onOptionsItemSelected.
                adapter.clearSelection();
                updateMenuItems();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateTitle() {
        if (!adapter.hasSelection()) {
            setTitleResource(R.string.app_name);
            setSubtitleResource(R.string.statistics);
        } else {
            // During selection the title shows the selected count and the subtitle is cleared.
            setTitle(getString(R.string.selected_number, adapter.getSelectedCount()));
            setSubtitle(null);
        }
    }

    private void updateMenuItems() {
        if (menu == null) return;
        if (getActivity() == null) return;

        MenuItem miDelete = menu.findItem(MENU_DELETE);
        if (miDelete != null) {
            miDelete.setVisible(adapter.hasSelection());
        }

        MenuItem miSelectAll = menu.findItem(MENU_SELECT_ALL);
        if (miSelectAll != null) {
            // Shown only while a selection exists and not every workout row is selected; the count
            // minus one leaves out one non-item row, so with 6 rows and 5 selected it is hidden.
            miSelectAll.setVisible(adapter.hasSelection() && adapter.getItemCount() - 1 != adapter.getSelectedCount());
        }

        // Profile, settings and share are not added here and may be absent; when present they hide
        // during selection.
        MenuItem miProfile = menu.findItem(R.id.profile);
        if (miProfile != null) {
            miProfile.setVisible(!adapter.hasSelection());
        }

        MenuItem miSettings = menu.findItem(R.id.settings);
        if (miSettings != null) {
            miSettings.setVisible(!adapter.hasSelection());
        }

        MenuItem miShare = menu.findItem(R.id.share);
        if (miShare != null) {
            miShare.setVisible(!adapter.hasSelection());
        }

        // The empty view shows only when the adapter has no rows at all.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.adapter != null) {
            // Rebinds the existing rows on return without reloading from storage.
            adapter.notifyDataSetChanged();
        }
    }
}
