/*
 * Edits one bookmark: the launching intent's shared subject and text are opened in
 * BookmarkEditorModel and shown in the form, and on save the form contents go back to the model.
 * The model reports outcomes through an Observer that is attached only between onResume and
 * onPause. If shared text does not parse as a URI, URLDetectActivity is started first and its pick
 * comes back through onActivityResult. A two-thread executor loads label names for autocomplete
 * and the favicon away from the main thread, each posting its view work back through
 * AndroidUtils.runOnActivity. Labels chosen in the LabelSelector dialog are appended to the labels
 * field with " , " separators.
 */
package com.brarilin.gbookmark.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.edit.AutoCompleteWindow;
import com.brarilin.gbookmark.activity.edit.BookmarkEditorModel;
import com.brarilin.gbookmark.activity.edit.BookmarkUpdateProgressDialog;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.platform.ActionBarCompat;
import com.brarilin.gbookmark.platform.SharedText;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.store.IconCache;
import com.brarilin.gbookmark.store.LabelDao;
import com.brarilin.gbookmark.store.database.DB;
import com.brarilin.gbookmark.util.AndroidUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookmarkEditActivity extends FragmentActivity {

    private BookmarkEditorModel mEditor;

    private BookmarkEditorView mView;

    private IconCache cache;

    private DB mDB;

    /**
     * Reads label names inside a DB transaction, and any exception from the query is printed and
     * turned into an empty list, so autocomplete and the selector simply offer nothing. It is
     * called on a worker thread by setupAutoCompleteForLabel and on the main thread by
     * showLabelSelector.
     */
    private List<String> allLabels() {
        return mDB.transaction(helper -> {
            try {
                return LabelDao.allLabelNamesByOrder(helper);
            } catch (Exception ignore) {
                ignore.printStackTrace();
                return Collections.emptyList();
            }
        });
    }

    /**
     * Shared by the label autocomplete setup and favicon loading, so those two jobs can run at the
     * same time. Shut down when the screen is destroyed.
     */
    private final ExecutorService service = Executors.newFixedThreadPool(2);

    /**
     * Runs on the executor and does nothing for a bookmark without a URL. The cache lookup happens
     * on the worker thread, and only setImageDrawable is posted to the activity because views must
     * be touched on the UI thread. cache must already be set, which onReceiveIntent does before
     * submitting this task.
     */
    private void loadFavicon(String ref, String faviconId) {
        if(ref == null) {
            return;
        }

        final Drawable icon = cache.getFaviconFromCache(faviconId, true);

        AndroidUtils.runOnActivity(this, () ->
                mView.icon_view_.setImageDrawable(icon));
    }

    private void onLabelSelectorClicked(String label) {
        appendLabelToTextView(mView.labels_edit_, label);
    }

    /**
     * fromOwin is true only for the launching intent on first creation. A recreated screen and
     * results coming back from URLDetectActivity pass false, so they never start the picker again.
     */
    private void onReceiveIntent(Intent newIntent, boolean fromOwin) {
        // Without extras the empty shared text is used rather than parsing a bundle.
        SharedText text =
                newIntent.getExtras() == null ?
                        SharedText.EMPTY :
                        SharedText.fromBundle(newIntent.getExtras());

        // Only a send action on first creation with non-empty text is checked for a URL.
        if(Intent.ACTION_SEND.equals(newIntent.getAction()) && fromOwin && !text.isEmpty()) {

            try {
                // The constructed URI is discarded and serves only as a syntax check; text that
                // parses is used as it stands.
                new URI(text.text);
            } catch (URISyntaxException e) {
                // the shared text is not a plain URL, let the user pick one out of it
                startActivityForResult(new Intent(this, URLDetectActivity.class)
                        .putExtras(newIntent.getExtras()), 2);
                // The form opens blank while the picker runs, and request code 2 must match the
                // check in onActivityResult, which calls this method again with the picked URL.
                text = SharedText.EMPTY;
            }
        }

        mEditor.open(text.subject, text.text);

        Bookmark bookmark = mEditor.getItem();

        mView.showBookmark(bookmark);

        // Assigned before the favicon task below is submitted, since loadFavicon reads it on the
        // worker thread.
        this.cache = App.getInstance(this).getIconCache();

        service.submit(() -> this.loadFavicon(bookmark.url, bookmark.faviconId));
    }

    /**
     * Reacts only to notifications from mEditor, mapped to an event by toEvent: a passing submit
     * shows the progress dialog for the current item, cancel finishes the screen, an invalid form
     * shows a toast, and any other event is ignored.
     */
    private final Observer mEditorChangedObserver = (observable, arg) -> {

        if(observable == mEditor) {

            switch (mEditor.toEvent(arg)) {
                case submit_pass :

                    BookmarkUpdateProgressDialog.showForUpdate(
                            getSupportFragmentManager(),
                            mEditor.getItem());

                    break;

                case cancel :

                    finish();

                    break;

                case error_invalid_form :

                    Toast.makeText(this, "invalid URL !", Toast.LENGTH_LONG)
                            .show();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The options travel in the arguments bundle under "key.ITEMS", which the framework keeps
     * across fragment recreation.
     */
    public static class LabelSelector extends DialogFragment {

        public static LabelSelector newInstance(List<String> options) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("key.ITEMS", options.toArray(new String[options.size()]));

            LabelSelector selector = new LabelSelector();
            selector.setArguments(bundle);

            return selector;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] items = getArguments().getStringArray("key.ITEMS");
            // A checked item of -1 means no row starts selected; a tap forwards that row's label
            // to the hosting activity, if still attached, and closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(items, -1, (dialog, which) -> {

                        String label = items[which];

                        final BookmarkEditActivity activity =
                                (BookmarkEditActivity) LabelSelector.this.getActivity();

                        if(activity != null) {
                            activity.onLabelSelectorClicked(label);
                        }

                        LabelSelector.this.dismiss();
                    })
                    .create();
        }
    }

    /**
     * Holds the views of the bookmark_edit layout, so it must be constructed after setContentView
     * or every lookup returns null.
     */
    public static class BookmarkEditorView {

        final TextView origin_url_view_;

        final TextView url_view_;

        final TextView title_edit_;

        final TextView labels_edit_;

        final TextView note_edit_;

        final ImageView icon_view_;

        final Button send_btn_;

        final Button cancel_btn_;

        final View labelCollect;

        /**
         * Null until setupAutoCompleteForLabel finishes on the UI thread.
         */
        AutoCompleteWindow watcher_;

        public BookmarkEditorView(FragmentActivity activity) {

            icon_view_ = activity.findViewById(R.id.icon_view);

            origin_url_view_ = activity.findViewById(R.id.static_url);

            url_view_ = activity.findViewById(R.id.edit_url);

            title_edit_ = activity.findViewById(R.id.edit_title);

            labels_edit_ = activity.findViewById(R.id.edit_labels);

            note_edit_ = activity.findViewById(R.id.edit_note);

            send_btn_ = activity.findViewById(R.id.save);

            cancel_btn_ = activity.findViewById(R.id.cancel);

            labelCollect = activity.findViewById(R.id.label_collect);
        }

        /**
         * The cast requires the labels view to be an EditText. The popup is anchored at
         * complete_anchor and given a rectangle from the field's left to its right edge and from 0
         * down to the field's top; registering it as a text watcher lets it see each edit.
         */
        public void createLabelEditComplete(HashSet<String> allLabels, int completeMode) {

            watcher_ = new AutoCompleteWindow(
                    labels_edit_.getContext(),
                    labels_edit_.getRootView().findViewById(R.id.complete_anchor),
                    (EditText) labels_edit_, allLabels);

            watcher_.setViewRect(
                    labels_edit_.getLeft(),
                    0,
                    labels_edit_.getRight(),
                    labels_edit_.getTop()
            );

            watcher_.setCompleteMode(completeMode);

            labels_edit_.addTextChangedListener(watcher_);
        }

        public void showBookmark(Bookmark bookmark) {

            // Both URL views start with the same value, but only url_view_ is read back by
            // getBookmark.
            origin_url_view_.setText(bookmark.url);

            url_view_.setText(bookmark.url);

            title_edit_.setText(bookmark.title);

            labels_edit_.setText(bookmark.label);

            note_edit_.setText(bookmark.note);
        }

        public Bookmark getBookmark() {
            // Builds a fresh Bookmark from the current field text, stamped with the current time
            // in GMT string form; fields not set here, such as faviconId, are left to the builder.
            return  new Bookmark.Builder()
                    .setUrl(url_view_.getText().toString())
                    .setTitle(title_edit_.getText().toString())
                    .setLabel((labels_edit_.getText().toString()))
                    .setNote(note_edit_.getText().toString())
                    .setTimestamp(new Date().toGMTString())
                    .build();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the URL picker from onReceiveIntent. On success its SharedText intent
        // is opened; otherwise the launch intent is reopened with fromOwin false, which skips the
        // URI check so the raw shared text fills the form.
        if(requestCode == 2) {
            if(resultCode == RESULT_OK) {
                onReceiveIntent(data, false);
            } else {
                onReceiveIntent(getIntent(), false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // must execute here.
        setTheme(App.getInstance(this).getPrefs().getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_edit);

        ActionBarCompat.ActionBarHolder.hide(this);

        mDB = App.getInstance(this).getDB();

        mEditor = new BookmarkEditorModel.Impl(this);

        mView = new BookmarkEditorView(this);

        mView.labelCollect.setOnClickListener(v ->
                showLabelSelector());

        // The outcome of submit arrives through mEditorChangedObserver, not as a return value.
        mView.send_btn_.setOnClickListener(v-> {
            mEditor.setTarget(mView.getBookmark());
            mEditor.submit();
        });

        // Cancelling goes through the model, so the screen finishes in the observer's cancel case.
        mView.cancel_btn_.setOnClickListener(v -> {
            mEditor.cancelForm();
        });

        // Label loading and the favicon task submitted by onReceiveIntent can run at the same time
        // on the two threads.
        service.submit(this::setupAutoCompleteForLabel);

        // A null savedInstanceState means first creation, the only case allowed to start the URL
        // picker.
        onReceiveIntent(getIntent(), savedInstanceState == null);
    }

    /**
     * The DB read stays on the worker thread and only view creation is posted to the activity. An
     * IllegalArgumentException there is printed and leaves the field without autocomplete.
     */
    private void setupAutoCompleteForLabel() {

        final List<String> allLabels = allLabels();
        final FragmentActivity activity = this;

        AndroidUtils.runOnActivity(this, () -> {
            try {
                Prefs prefs = App.getInstance(activity).getPrefs();

                mView.createLabelEditComplete(
                        new HashSet<>(allLabels), prefs.getCompleteMode());

            } catch (IllegalArgumentException ignore) {
                ignore.printStackTrace();
            }
        });
    }

    /**
     * Reads labels on the main thread at each click, so the list reflects the current database.
     */
    private void showLabelSelector() {
        LabelSelector.newInstance(allLabels())
                .show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets already submitted ones run to completion.
        service.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With the observer detached, model events cannot open dialogs, finish or toast while the
        // screen is paused.
        mEditor.deleteObserver(mEditorChangedObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mEditor.addObserver(mEditorChangedObserver);
    }

    private static void appendLabelToTextView(TextView view, String append) {
        view.setText(appendLabel(view.getText().toString(), append));
    }

    /**
     * A separator is added first only when the text ends in a character other than a comma or
     * whitespace, ignoring trailing whitespace; the new label always ends with " , ". For example
     * "work" plus "home" gives "work , home , ", "work , " plus "home" gives the same, and "" plus
     * "home" gives "home , " because the pattern needs at least one such character.
     */
    private static String appendLabel(String origin, String append) {
        final StringBuilder builder = new StringBuilder();

        builder.append(origin);

        if(origin.matches(".*[^,\\s]\\s*$")) {
            builder.append(" , ");
        }

        return builder.append(append).append(" , ").toString();
    }

}
