/*
 * Watches the external image store and reports new screenshots to a handler. The content observer
 * is registered by startWatching and removed by stopWatching. On each change it finds the newest
 * image whose display name starts with "Screenshot" and checks that the file has more than 8096
 * readable bytes and a higher id than the last one reported. It then delivers message 50 with the
 * file path on the handler's thread. lastReportedId is the only state kept between changes, and it
 * stops a screenshot from being reported twice.
 */
package app.draw;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.IOException;

public class ScreenshotObserver {

	private Context context;
	private long lastReportedId;
	private ContentObserver observer;
	private boolean watching;
	private static final String[] projection = new String[] {
			MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.SIZE };
	private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public ScreenshotObserver(final Context context, final Handler handler) {
		this.context = context;
		this.lastReportedId = -10000;

		// Built with a null handler, so onChange runs on a binder thread; the post below moves
		// delivery onto the given handler's thread.
		this.observer = new ContentObserver(null) {
			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

			@Override
			public void onChange(boolean selfChange) {
				PadUtils.logDebug("SMO changed");
				super.onChange(selfChange);
				final Pair<Long, String> info = queryLatestScreenshot();
				if (info != null) {
					boolean fileOK = true;
					int available = 0;
					try {
						FileInputStream fis = new FileInputStream(info.second);
						available = fis.available();
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
						fileOK = false;
					}
					PadUtils.logDebug("SMO || fileOK : " + fileOK + ", available : " + available);
					// Ids must rise: after id 120 is reported, later changes that still find 120
					// as the newest are ignored.
					if (fileOK && available > 8096 && info.first > lastReportedId) {
						lastReportedId = info.first;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// dispatchMessage runs the handler's handling at once on its own
								// thread, with what 50 and the path as obj.
								handler.dispatchMessage(Message.obtain(null, 50, info.second));
							}
						});
					}
				}
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
			}
		};
	}

	private Pair<Long, String> queryLatestScreenshot() {
		Pair<Long, String> latest = null;
		Cursor cursor = null;
		try {
			// The sort order is newest first with a limit of 1 appended, so at most one row is
			// read. Columns are read by their projection index: id, path, size. A zero size or any
			// exception gives null.
			cursor = this.context.getContentResolver().query(imageUri, projection,
					"_display_name like 'Screenshot%'", null,
					MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long id = cursor.getLong(0);
					String path = cursor.getString(1);
					PadUtils.logDebug(id + " => " + path + " size(" + cursor.getLong(2) + ")");
					if (cursor.getLong(2) > 0) {
						latest = new Pair<Long, String>(id, path);
					}
				}
			}
		} catch (Exception e) {
			PadUtils.logException("SMO1", "queryLatestScreenshot e", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return latest;
	}

	public void startWatching() {
		PadUtils.logDebug("SMO started watching...");
		// Passing true also delivers changes for URIs under the images URI.
		this.context.getContentResolver().registerContentObserver(imageUri, true, observer);
		this.watching = true;
	}

	public void stopWatching() {
		this.context.getContentResolver().unregisterContentObserver(this.observer);
		this.watching = false;
	}
}
