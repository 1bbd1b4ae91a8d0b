/*
 * Runs a favicon download on a worker thread when asked and reports its progress to every client
 * that has asked. A message with what 1 registers its replyTo messenger and, when no worker is
 * held, starts one that uses arg1 as the operation. The worker closes the app database and runs a
 * FaviconDownloadManager on the favicon directory while observing it. Each FaviconLink it reports
 * becomes a what-2 message carrying the progress. When the run ends, failed or not, a what-3
 * message goes to all clients, the database is closed again and the holder is emptied so that the
 * next request starts a new run.
 */
package com.brarilin.gbookmark.sync;

import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.platform.MessengerService;
import com.brarilin.gbookmark.store.ExternalStorage;
import com.brarilin.gbookmark.store.favicon.FaviconDownloadManager;
import com.brarilin.gbookmark.store.favicon.FaviconLink;
import com.brarilin.gbookmark.util.Holder;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaviconDownloadService extends MessengerService implements Observer {

	/**
	 * Clients that have sent a start request. Copy-on-write lets the worker thread iterate while
	 * the message handler adds to the list.
	 */
	private final CopyOnWriteArrayList<Messenger> mClients = new CopyOnWriteArrayList<>();
	/**
	 * Holds the running worker, or is empty when none runs. The worker empties it itself in its
	 * finally block.
	 */
	private final Holder<Thread> mThread = Holder.ofSynchronized(null);

	private void dispatchDownload(int operation) {
		try {
			String state = Environment.getExternalStorageState();
			// If storage is not mounted, nothing is downloaded, but the finished message below is
			// still sent.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				App.getInstance(this).getDB().close();
				FaviconDownloadManager manager = FaviconDownloadManager.create(
						this,
						new ExternalStorage(this).faviconDir);
				// The observer is attached only for this execute call, so update receives progress
				// from this manager only while it runs.
				manager.addObserver(this);
				manager.execute(operation);
				manager.deleteObserver(this);
			} else {
				ErrorReporter.info_log("external media is not found");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// download finished
			this.sendMessage(Message.obtain(null, 3));
			App.getInstance(this).getDB().close();
		}

	}

	private void notifyFaviconProgress(FaviconLink favicon, int count, int max) {
		// arg1 carries the count done and arg2 the total, and the favicon goes along as bundle
		// data.
		Message message = Message.obtain(null, 2, count, max);
		message.setData(favicon.toBundle());
		sendMessage(message);
	}

	private void sendMessage(Message message) {
		// A RemoteException from one client is logged and does not stop delivery to the rest. Each
		// client gets its own copy, as a message can be queued only once.
		for (Messenger messenger : mClients) {
			try {
				messenger.send(Message.obtain(message));
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onReceiveMessage(Message msg) {
		// start request
		if (msg.what == 1) {
			mClients.add(msg.replyTo);

			// A start request during a run only adds its client, which then gets the rest of that
			// run's progress and its finish message.
			if (mThread.isEmpty()) {
				// The looper recycles msg once this returns, so arg1 is read here.
				final int operation = msg.arg1;
				mThread.set(new Thread(() -> {
					try {
						dispatchDownload(operation);

					} catch (RuntimeException ex) {
						ex.printStackTrace();
					} finally {
						mThread.consume();
					}
				}));
				mThread.get().start();
			}
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof FaviconDownloadManager) {
			FaviconDownloadManager manager = (FaviconDownloadManager)o;
			// Every notification is logged, but only a FaviconLink argument becomes a progress
			// message.
			ErrorReporter.info_log(manager.toString());

			if (arg instanceof FaviconLink) {
				FaviconLink favicon = (FaviconLink)arg;
				ErrorReporter.debug_log(this, "notify \n" + favicon.toString());
				notifyFaviconProgress(
						favicon,
						manager.getProgress(),
						manager.getProgressMax());
			}
		}
	}
}
