/*
 * Runs a bookmark update or delete through APIRunner behind a spinner dialog that cannot be
 * cancelled. The static show methods pack the request and bookmark into fragment arguments, and a
 * delete opens DeleteWerningDialog instead of this fragment. executeRequest rebuilds request and
 * target from those arguments, so it can run again after a login or auto-login retry. Progress is
 * observed only between onResume and onPause. On success with the finish action the host activity
 * closes, and inside a BookmarkBrowserActivity the database reloads once the dialog is dismissed.
 */
package com.brarilin.gbookmark.activity.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.activity.WebLoginActivity;
import com.brarilin.gbookmark.activity.navigator.DeleteWerningDialog;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.store.BookmarkDao;
import com.brarilin.gbookmark.store.BookmarkSerializer;
import com.brarilin.gbookmark.store.database.DB;
import com.brarilin.gbookmark.sync.api.APIProgressModel;
import com.brarilin.gbookmark.sync.api.APIRequest;
import com.brarilin.gbookmark.sync.api.APIRunner;
import com.brarilin.gbookmark.util.AndroidUtils;

import java.util.Observable;
import java.util.Observer;

public class BookmarkUpdateProgressDialog extends DialogFragment {

    private APIRunner mRunner;
    private DB mDB;
    /**
     * Set when the login activity returns without RESULT_OK; onResume then does the dismissal.
     */
    private boolean mRequestDismiss = false;

    private final Observer mProgressObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            final APIProgressModel model = (APIProgressModel) o;
            final APIProgressModel.State state = model.getState();
            // The state is read here, before the work runs on the activity through runOnActivity.
            AndroidUtils.runOnActivity(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                    switch (state) {
                        case success:
                            if (APIRequest.from(getArguments()).postAction
                                    == APIRequest.PostAction.finish) {
                                getActivity().finish();
                            }
                            break;
                        // Returns without dismissing: the dialog waits for onActivityResult, which
                        // runs the request again or marks it for dismissal.
                        case retry_userlogin:
                            startActivityForResult(new Intent(BookmarkUpdateProgressDialog.this.getActivity(), WebLoginActivity.class), 0);
                            return;
                        // Turns on auto login in the model and runs the request again while the
                        // dialog stays open.
                        case retry_autologin:
                            model.setAutoLogin(true);
                            executeRequest();
                            return;
                        default:
                            break;
                    }
                    // Reached for success and for every state not handled above.
                    dismiss();
                    if (getActivity() instanceof BookmarkBrowserActivity) {
                        ErrorReporter.debug_log(this, "reload");
                        mDB.reloadDatabase();
                    }
                    } catch (Exception e) {
                        // Exceptions are reported here and not thrown on.
                        ErrorReporter.handleException(this, false, e);
                    }
                }
            });
        }
    };

    private void executeRequest() {
        final APIRequest request = APIRequest.from(getArguments());
        final Bookmark b = new BookmarkSerializer.ForBundle(getArguments()).restore();
        // A delete holds only the URL (see showForDelete), so the stored record is looked up by
        // that URL and used as the target.
        final Bookmark target = (request.request == APIRunner.Request.delete)
                ? findItem(b.url) : b;
        mRunner.setTarget(target);
        mRunner.execute(request.request);
    }

    private Bookmark findItem(final String url) {
        return mDB.transaction(
                helper -> BookmarkDao.updateProgress_findBookmarkByURL(helper, url));
    }

    public static void show(FragmentManager manager, APIRequest request, Bookmark bookmark) {
        final Bundle args = request.createArgs();
        if (bookmark != null)
            new BookmarkSerializer.ForBundle(args).save(bookmark); // save target
        // A delete first goes to DeleteWerningDialog, which gets the same arguments.
        final DialogFragment d = (request.request == APIRunner.Request.delete)
                ? new DeleteWerningDialog() : new BookmarkUpdateProgressDialog();
        d.setArguments(args);
        d.show(manager, null);
    }

    public static void showForDelete(FragmentManager manager, String url) {
        show(manager, new APIRequest(APIRunner.Request.delete, APIRequest.PostAction.none),
                new Bookmark.Builder().setUrl(url).build());
    }

    public static void showForUpdate(FragmentManager manager, Bookmark bookmark) {
        show(manager, new APIRequest(APIRunner.Request.update, APIRequest.PostAction.finish), bookmark);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDB = App.getInstance(getActivity()).getDB();
        mRunner = new APIRunner.Impl(getActivity());
        // Runs only on first creation; a fragment restored from saved state does not send the
        // request again.
        if (savedInstanceState == null) {
            executeRequest();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login runs the request again with the same arguments.
        if (resultCode == Activity.RESULT_OK) {
            executeRequest();
        } else {
            mRequestDismiss = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog d = new ProgressDialog(getActivity());
        d.setTitle("Update");
        d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        d.setCancelable(false);
        return d;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused, so no progress reaches the UI until onResume adds the observer
        // back.
        mRunner.deleteProgressChangedObserver(mProgressObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dismissal set by a login that did not succeed is done here, and the observer is not
        // added back.
        if (mRequestDismiss) {
            dismiss();
            return;
        }
        mRunner.addProgressChangedObserver(mProgressObserver);
    }
}
