/*
 * Shows a two-row list of Export and Import inside the activity's content area. Export adds an
 * ExportFormDialog fragment, while Import replaces the list with a FileListFragment and puts that
 * change on the back stack so Back returns to the list. The list fragment is added only on first
 * creation because a recreated activity restores it.
 */
package com.brarilin.gbookmark.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.backup.exports.ExportFormDialog;
import com.brarilin.gbookmark.activity.backup.imports.FileListFragment;

import java.util.Arrays;

public class ExportListActivity extends FragmentActivity {

    public static class OperationListFragment extends ListFragment {

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Positions follow the adapter order built in onCreateView, so reordering that list
            // means changing these cases.
            switch (position) {
                case 0 :
                    addNewExport();
                    break;
                case 1 :
                    execImport();
                    break;
                default:
                    break;
            }
        }

        private void execImport() {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FileListFragment())
                    .addToBackStack(null)
                    .commit();
        }

        private void addNewExport() {
            // Added with no container and no tag, so the fragment is not placed in any view of
            // this screen.
            getFragmentManager().beginTransaction()
                    .add(new ExportFormDialog(), null)
                    .commit();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(inflater.getContext());
            // ListFragment binds its list through the id android.R.id.list, which a custom view
            // must carry.
            listView.setId(android.R.id.list);

            listView.setAdapter(new ArrayAdapter<>(
                    inflater.getContext(),
                    android.R.layout.simple_list_item_1,
                    Arrays.asList("Export", "Import"))
            );

            return listView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.export_feature_caption);

        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new OperationListFragment())
                    .commit();
        }
    }
}
