/*
 * Lists files in a ListView, showing each file's name and its last-modified time in the device's
 * default date-time format. The adapter keeps the same list object it handed to ArrayAdapter. That
 * lets replaceAll swap the rows in place and then tell the view to refresh.
 */
package com.brarilin.gbookmark.activity.backup.imports;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

class FileListAdapter extends ArrayAdapter<File> {

    private static final DateFormat timeFormat = DateFormat.getDateTimeInstance();

    private final List<File> list;

    FileListAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    private FileListAdapter(Context context, List<File> list) {
        // The row layout must contain both text1 and text2. The superclass binds text1 from
        // toString, and getView fills both views by id.
        super(context, R.layout.exported_item, android.R.id.text1, list);
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and sets text1 from the file's toString. That
        // text is then overwritten with the bare file name.
        final View resultView = super.getView(position, convertView, parent);
        final File item = getItem(position);

        if (item != null) {
            TextView nameView = resultView.findViewById(android.R.id.text1);
            TextView timeView = resultView.findViewById(android.R.id.text2);

            nameView.setText(item.getName());
            timeView.setText(timeFormat.format(new Date(item.lastModified())));
        }

        return resultView;
    }

    /**
     * Clearing and refilling the shared list, rather than passing a new one, keeps the adapter's
     * backing list the same object. notifyDataSetChanged is needed because editing that list
     * directly does not refresh the view.
     */
    void replaceAll(Collection<File> files) {
        list.clear();
        list.addAll(files);
        notifyDataSetChanged();
    }

}
