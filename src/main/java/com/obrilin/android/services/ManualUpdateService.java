/*
 * Runs queued manual updates one at a time: each handled intent pops the next ManualUpdate from
 * UpdateStatusManager and either deletes the installed manual or downloads and installs a new
 * revision. A download asks the server for the manual's URL, streams the file through the inner
 * Download class into local storage, expands its VFF archive into the install directory and
 * records the manual in the master database. Size, progress and status changes are stored on the
 * shared UpdateStatus and announced through local broadcasts. Install and delete results are
 * posted on the Otto bus from the main thread. The connection, the current update and the status
 * objects are instance fields shared by all of these steps.
 */
package com.obrilin.android.services;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.obrilin.android.VAApplication;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.MasterDataSourceFactory;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.ManualFactory;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.events.manual.DeleteManualEvent;
import com.obrilin.android.events.manual.InstallUpdateEvent;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.UpdateStatus;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.utils.CancelableIntentService;
import com.obrilin.android.utils.Constants;
import com.obrilin.android.utils.HttpUtils;
import com.obrilin.android.vff.VffExpander;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualUpdateService extends CancelableIntentService {

	/**
	 * The update popped by the current onHandleIntent call; every later step reads it.
	 */
	private ManualUpdate manualUpdate;

	@Inject
	Bus bus;

	/**
	 * Opened by downloadUpdate and read by downloadFullManual and downloadDeltaUpdate, which must
	 * run while it is still connected.
	 */
	HttpsURLConnection connection;

	public ManualUpdateService() {
		super(ManualUpdateService.class.getSimpleName());
	}

	LocalBroadcastManager bcm;
	private UpdateStatusManager updateStatusManager;
	/**
	 * Status record for manualUpdate, taken from the manager's map or created fresh; each status,
	 * size and progress change is written here and pushed back through statusUpdate.
	 */
	private UpdateStatus updateStatus;

	/**
	 * Copies a response stream into a file while reporting percentage progress, and can be stopped
	 * from outside through cancel once it is registered as the current download.
	 */
	public class Download {
		/**
		 * Checked before each chunk is written; once set, the copy stops and no further progress
		 * is reported.
		 */
		public boolean isCancelled;
		private File mFile;
		/**
		 * Expected byte count from the response header; zero or less turns progress reporting off.
		 */
		private int mContentLength;

		public Download(File file, int contentLength) {
			mFile = file;
			mContentLength = contentLength;
		}

		/**
		 * Only raises the flag and records the cancelled status; the copy loop notices it on its
		 * next read, and callers skip installation when they see it.
		 */
		public void cancel() {
			isCancelled = true;

			updateStatus(Constants.MANUAL_UPDATE_STATUS_CANCELLED);
		}

		public boolean downloadToFileFromStream(InputStream input) {
			boolean result = false;
			// Parent directories are created first; mkdirs also reports false when they already
			// exist, so that case falls back to creating the file itself, and the copy gives up
			// only if both fail.
			if (!mFile.exists()) {
				try {
					boolean success = mFile.getParentFile().mkdirs();
					if (!success) {
						Log.d("FileManager", "Failed to create file directory");
						if (!mFile.createNewFile()) {
							Log.d("FileManager", "Failed to create new file");
							return result;
						}
					}
				} catch (IOException e) {
					Crashlytics.logException(e);
					return result;
				}
			}

			OutputStream output;
			try {
				// Opening the stream truncates any earlier file at this path.
				output = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				Crashlytics.logException(e);
				return result;
			}
			int total = 0;
			byte data[] = new byte[4096];
			int bytesRead;

			try {
				// Reads 4096-byte chunks until read returns -1 at end of stream. A cancelled copy
				// still closes the file and returns true, so callers must also check isCancelled.
				while ((bytesRead = input.read(data)) > 0) {
					if (isCancelled)
						break;
					output.write(data, 0, bytesRead);
					total += bytesRead;
					if (!isCancelled && mContentLength > 0) {
						// Example: with a content length of 8000 and 4096 bytes written, 4096 *
						// 0.0125 = 51.2, reported as 51.
						int percentComplete = (int) (total * (100 / ((double) mContentLength)));
						updateProgress(percentComplete);

					}
				}
				// For a complete transfer total equals the content length, so this final report
				// gives 100.
				if (!isCancelled && mContentLength > 0) {
					int percentComplete = (int) (total * (100 / ((double) mContentLength)));
					updateProgress(percentComplete);

				}
				output.close();
				result = true;
			} catch (IOException e) {
				// On a read or write failure the stream is closed, the exception logged and false
				// returned, leaving a partial file on disk.
				IOUtils.closeQuietly(output);
				Crashlytics.logException(e);
				return result;
			}

			return result;
		}

	}

	/**
	 * Current transfer, also handed to UpdateStatusManager so it can be cancelled; cleared once
	 * installation starts.
	 */
	Download download;

	@Override
	public void onHandleIntent(Intent intent) {

		((VAApplication)this.getApplication()).inject(this);

		// Injection happens before the action check, so bus is set on every path. Intents carrying
		// the progress broadcast action end here without taking an update from the queue.
		String action = intent.getAction();
		if (action != null &&
				action.equals("com.obrilin.android.BROADCAST")) {

			return;
		}

		bcm = LocalBroadcastManager.getInstance(getApplicationContext());
		updateStatusManager = UpdateStatusManager.getInstance(getApplicationContext());

		// Each intent handles at most one queued update; an empty queue ends the call.
		manualUpdate = updateStatusManager.popUpdate();
		if (manualUpdate == null)
			return;

		// Marks this update's key as the one being downloaded before any status is written.
		updateStatusManager.setCurrentDownloadKey(manualUpdate.getUniqueKey());
		updateStatus = updateStatusManager.getStatusMap().get(manualUpdate.getUniqueKey());
		if (updateStatus == null) {
			updateStatus = new UpdateStatus(manualUpdate.getUniqueKey());
		}

		// A "delete" action in any case removes the installed manual; every other action downloads
		// a revision.
		if (manualUpdate.getAction().equalsIgnoreCase("delete")) {
			deleteUpdate();
		} else {
			updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_STARTED);
			downloadUpdate();
		}
	}

	private void downloadUpdate() {
		HttpClient httpclient = HttpUtils.getNewHttpClient();

		// The request path carries the manual code and revision id; a null request means no
		// download and no status change.
		HttpPost request = HttpUtils.createRequestForUrl(String.format("get/manual/url/%s/%s", manualUpdate.getCode(), manualUpdate.getRevisionId()), this, false);

		if (request != null) {

			try {
				HttpResponse response = httpclient.execute(request);
				String responseString = null;
				boolean isDelta = false;

				int deltaRevFrom = 0;
				String fullUrl = null;
				String downloadUrl = null;
				String deltaFileName = null;
				try {
					responseString = EntityUtils.toString(response.getEntity());
					JSONObject responseJSON = new JSONObject(responseString);

					JSONArray resources = responseJSON.getJSONArray("resources");
					// Scans every resource and keeps the URL of the last entry whose type is
					// MANUAL; other types are ignored.
					for (int i = 0; i < resources.length(); i++) {
						String type = resources.getJSONObject(i).getString("type");
						if (type.equalsIgnoreCase("MANUAL")) {
							fullUrl = resources.getJSONObject(i).getString("url");
						}
					}
				} catch (IOException e1) {
					throw e1;
				}

				if (deltaRevFrom != 0) {
					isDelta = true;
				}
				else if (fullUrl == null) {
					// A missing MANUAL URL surfaces as a JSONException, which the catch below
					// turns into a failed-download status.
					throw new JSONException("Unable to get download URL");
				}
				else {
					downloadUrl = fullUrl;
				}

				// Open a connection to that URL.
				connection = (HttpsURLConnection)
						new URL(downloadUrl).openConnection();

				// The download is itself a POST whose body is the default parameters encoded as a
				// query string, sent with a client-type header.
				connection.setRequestMethod("POST");
				connection.setRequestProperty("X-VA-CLIENT-TYPE", "android");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				OutputStreamWriter oWriter = new OutputStreamWriter(connection.getOutputStream());
				oWriter.write(HttpUtils.getQuery(HttpUtils.getDefaultParams(this, false)));
				oWriter.flush();
				oWriter.close();
				// Set up the initial connection.
				connection.connect();

				// For any non-200 response nothing is downloaded and the status is set to 6020.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					if (isDelta) {
						downloadDeltaUpdate(deltaFileName);
					} else {
						downloadFullManual();
					}
				} else {
					updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED);
				}

				// Disconnects only after the chosen download method returns, because both read the
				// stream and length from this connection.
				connection.disconnect();
			} catch (IOException e) {
				// Network, file and JSON errors all end as a failed download and are logged;
				// nothing is retried.
				updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED);
				Crashlytics.logException(e);
			} catch (JSONException e) {
				updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED);
				Crashlytics.logException(e);
			}
		}
	}

	private void downloadFullManual() throws IOException {

		// Body and length come from the connection opened by downloadUpdate; getContentLength
		// gives -1 when the server sends no length.
		InputStream in = connection.getInputStream();

		// Find the total file size
		final int length = connection.getContentLength();

		updateSize(length);

		// The archive first lands in the content directory under the update's unique key plus
		// .vff, so the installed copy stays untouched while the transfer runs.
		File tmpVffLocation = new File(FileManager.getManualContentDirectory(getApplicationContext()), manualUpdate.getUniqueKey() + ".vff");
		download = new Download(tmpVffLocation, length);

		updateStatusManager.setCurrentDownload(download);

		boolean downloadSuccess = download.downloadToFileFromStream(in);

		in.close();

		if (downloadSuccess) {

			// A cancelled copy returns true but is left in place and not installed; the status
			// already reads cancelled.
			if (!download.isCancelled) {

				updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED);

				File vffLocation = FileManager.getInstallLocationForUpdate(manualUpdate, getApplicationContext());

				// The whole existing install directory is removed before the new archive is moved
				// in, so no files of the previous revision remain.
				if (vffLocation.getParentFile().exists()) {
					FileUtils.deleteDirectory(vffLocation.getParentFile());
				}

				FileUtils.moveFile(tmpVffLocation, vffLocation);

				download = null;
				boolean unzipResult = unzipAndInstallPartial(vffLocation);
				// Database and bus are updated only after expansion succeeds; the
				// InstallUpdateEvent goes through a main-looper Handler so subscribers receive it
				// on the main thread.
				if (unzipResult) {
					updateDatabase(manualUpdate);
					Handler h =	new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							bus.post(new InstallUpdateEvent(manualUpdate));
						}
					});
					updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_COMPLETED);
				} else {
					updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_FAILED);
				}
			}
		} else {
			updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED);
			Toast.makeText(this, "Error installing update " + manualUpdate.getUniqueKey(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow as downloadFullManual, except the file is written straight to the delta location
	 * given by fileName and the existing install directory is kept, since the delta is merged into
	 * it.
	 */
	private void downloadDeltaUpdate(String fileName) throws IOException {

		InputStream in = connection.getInputStream();

		// Find the total file size
		final int length = connection.getContentLength();

		updateSize(length);

		File vffLocation = FileManager.getInstallLocationForDeltaUpdate(manualUpdate, fileName, getApplicationContext());

		download = new Download(vffLocation, length);

		updateStatusManager.setCurrentDownload(download);

		boolean downloadSuccess = download.downloadToFileFromStream(in);

		in.close();

		if (downloadSuccess) {

			if (!download.isCancelled) {

				updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED);

				download = null;

				boolean unzipResult = unzipAndInstallDelta(vffLocation);
				if (unzipResult) {
					updateDatabase(manualUpdate);
					Handler h =	new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							bus.post(new InstallUpdateEvent(manualUpdate));
						}
					});
					updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_COMPLETED);
				} else {
					updateStatus(Constants.MANUAL_UPDATE_STATUS_INSTALL_FAILED);
				}
			}
		} else {
			updateStatus(Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED);
			Toast.makeText(this, "Error installing update " + manualUpdate.getUniqueKey(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The Manual passed to delete carries only the code and revision id; the deleted status is
	 * recorded before DeleteManualEvent is posted on the main thread.
	 */
	private void deleteUpdate() {
		final Manual manual = new Manual();
		manual.setRevisionId(manualUpdate.getRevisionId());
		manual.setCode(manualUpdate.getCode());

		manual.delete(this);
		updateStatus(Constants.MANUAL_UPDATE_STATUE_DELETE_DELETED);
		final Handler h =	new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				bus.post(new DeleteManualEvent(manual));
			}
		});
	}

	public void updateSize(int size) {

		// Non-positive sizes, such as -1 for an unknown length, are not stored, but the broadcast
		// is still sent.
		if (size > 0) {
			updateStatus.setSize(size);
			updateStatusManager.statusUpdate(updateStatus);
		}

		Intent intent = new Intent("com.obrilin.android.BROADCAST");
		bcm.sendBroadcast(intent);
	}

	/**
	 * Status changes use their own broadcast action, separate from the one for size and progress;
	 * the broadcast is skipped while bcm is still unset.
	 */
	public void updateStatus(int status) {

		updateStatus.setUpdateStatus(status);
		updateStatusManager.statusUpdate(updateStatus);

		Intent intent = new Intent("com.obrilin.android.BROADCAST.STATUS");
		if (bcm != null) {
			bcm.sendBroadcast(intent);
		}
	}

	/**
	 * Called for every chunk, so each 4096-byte write causes a store update and a broadcast.
	 */
	public void updateProgress(int progress) {

		updateStatus.setProgress(progress);
		updateStatusManager.statusUpdate(updateStatus);

		Intent intent = new Intent("com.obrilin.android.BROADCAST");
		bcm.sendBroadcast(intent);
	}

	/**
	 * Expands the archive beside itself in three passes and returns false if any pass throws
	 * IOException.
	 */
	protected boolean unzipAndInstallPartial(File vffLocation) {
		try {
			// The .sqlite and thumbnail entries must come out first, because manual.sqlite is
			// opened next to learn which other files to expand.
			VffExpander.expandWithSql(vffLocation, vffLocation.getParentFile(),
					"select vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from vff_index where vff_filename like \"%.sqlite\"",null);
			VffExpander.expandWithSql(vffLocation, vffLocation.getParentFile(),
					"select vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from vff_index where vff_filename like \"thumbnail%\"",null);
			//Read the manual.sqlite file
			SQLiteDatabase db = null;
			try {
				db = SQLiteDatabase.openDatabase(new File(vffLocation.getParent(), "manual.sqlite").getAbsolutePath(),
						null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				// Files with no container file are expanded one by one; an empty list skips this
				// pass, and the database is closed even when expansion fails.
				String[] fileNames = getStandardRelatedFiles(db);

				if (fileNames != null && fileNames.length > 0) {

					VffExpander.expand(vffLocation, vffLocation.getParentFile(), fileNames);

				}
			}
			finally {
				if (db != null) {
					db.close();
				}
			}
			return true;

		} catch (IOException e) {
			Crashlytics.log(Log.INFO, "Unzip location", vffLocation.getAbsolutePath());
			Crashlytics.logException(e);
			return false;
		}
	}


	/**
	 * Applies a delta archive to an existing installation: the two temp files named here are what
	 * mergeDeltaVffIndex and replaceManualSqlite later read, stray files are pruned, the index is
	 * merged, then referenced files and fts.sqlite are expanded again. Returns false on
	 * IOException or a failed merge.
	 */
	protected boolean unzipAndInstallDelta(File vffLocation) {
		boolean result = false;
		try {
			VffExpander.deltaExpandSingleFileWithSql(vffLocation, new File(vffLocation.getParentFile(), "vffindex-temp.sqlite"), new File(vffLocation.getParentFile(), "manual-temp.sqlite"),
					"select vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from vff_index where vff_filename = \"manual.sqlite\"",null);
			// Pruning runs before the merge, so only .vff, .sqlite and thumbnail files survive and
			// the referenced files are expanded afresh below.
			deleteAllNonCommonFiles(vffLocation.getParentFile());
			result = mergeDeltaVffIndex(vffLocation.getParentFile());
			if (result) {
				//Read the manual.sqlite file
				SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(vffLocation.getParent(), "manual.sqlite").getAbsolutePath(),
						null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				// manual.sqlite is by now the copy swapped in during the merge, so the file list
				// reflects the new revision.
				String[] fileNames = getStandardRelatedFiles(db);
				db.close();
				if (fileNames != null && fileNames.length > 0) {
					VffExpander.expand(vffLocation.getParentFile(), fileNames);
				}

				VffExpander.deltaExpandSingleFileWithSql(vffLocation, new File(vffLocation.getParentFile(), "vffindex-temp.sqlite"), new File(vffLocation.getParentFile(), "fts-temp.sqlite"),
						"select vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from vff_index where vff_filename = \"fts.sqlite\"",null);
				// fts.sqlite is swapped only when the delta held one; the old file must exist,
				// since forceDelete fails on a missing file.
				if (new File(vffLocation.getParentFile(), "fts-temp.sqlite").exists()) {
					FileUtils.forceDelete(new File(vffLocation.getParentFile(), "fts.sqlite"));
					FileUtils.moveFile(new File(vffLocation.getParentFile(), "fts-temp.sqlite"), new File(vffLocation.getParentFile(), "fts.sqlite"));
				}
			}

		} catch (IOException e) {
			Crashlytics.log(Log.INFO, "Unzip location", vffLocation.getAbsolutePath());
			Crashlytics.logException(e);
			try {
				// The delta archive is deleted after a failure, ignoring any error while deleting
				// it.
				FileUtils.forceDelete(vffLocation);
			} catch (IOException e1) {
			}
			return false;

		} finally {
			try {
				// Temporary files are removed on every exit; errors are ignored, including when
				// manual-temp.sqlite was already moved into place.
				FileUtils.deleteQuietly(new File(vffLocation.getParentFile(), "vffindex-temp.sqlite"));
				FileUtils.forceDelete(new File(vffLocation.getParentFile(), "manual-temp.sqlite"));
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Walks the tree depth first, skipping any directory whose name starts with thumbnail along
	 * with its contents. Files other than .vff and .sqlite are deleted, then each directory left
	 * empty is removed, the starting one included.
	 */
	private void deleteAllNonCommonFiles(File currentDirectory) throws IOException {

		if (!currentDirectory.getName().startsWith("thumbnail")) {
			for (File file : currentDirectory.listFiles()) {
				if (file.isDirectory()) {
					deleteAllNonCommonFiles(file);
				} else if (!file.getName().endsWith(".vff") && !file.getName().endsWith(".sqlite")) {
					FileUtils.forceDelete(file);
				}
			}

			if (currentDirectory.listFiles().length == 0) {
				FileUtils.deleteDirectory(currentDirectory);
			}
		}
	}

	/**
	 * Applies each delta index row to vffindex.sqlite inside one transaction: an empty archive
	 * file deletes the entry, otherwise it is inserted or replaced. Thumbnail files and
	 * manual.sqlite are handled before the transaction is marked successful, so any exception
	 * rolls the index back and returns false.
	 */
	private boolean mergeDeltaVffIndex(File currentDirectory) {
		boolean result = false;
		File vffIndexFile = new File(currentDirectory, "vffindex.sqlite");
		File vffIndexTempFile = new File(currentDirectory, "vffindex-temp.sqlite");
		SQLiteDatabase vffIndex = SQLiteDatabase.openDatabase(vffIndexFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		SQLiteDatabase tempVffIndex = SQLiteDatabase.openDatabase(vffIndexTempFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		vffIndex.beginTransaction();
		try {
			Cursor rs = tempVffIndex.rawQuery("select * from vff_index", null);
			String sql = "";
			ArrayList<String> thumbnailsToUpdate = new ArrayList<String>();
			ArrayList<String> thumbnailsToDelete = new ArrayList<String>();
			while (rs.moveToNext()) {
				// Columns are read by position, so vff_index must list filename, archive file,
				// offset, compressed and uncompressed length in that order.
				String fileName = rs.getString(0);
				String archiveFile = rs.getString(1);
				int offset = rs.getInt(2);
				int compressedLength = rs.getInt(3);
				int uncompressedLength = rs.getInt(4);
				if (archiveFile == null || archiveFile.length() == 0) {
					sql = "delete from vff_index where vff_filename = ?";
					vffIndex.execSQL(sql, new Object[] {
							fileName
					});
					if (fileName.startsWith("thumbnail")) {
						thumbnailsToDelete.add(fileName);
					}
				} else {
					sql = "insert or replace into vff_index (vff_filename,vff_archive_file,vff_offset,vff_compressed_length, vff_uncompressed_length) VALUES(?,?,?,?,?)";
					vffIndex.execSQL(sql, new Object[] {
							fileName, archiveFile, offset, compressedLength, uncompressedLength
					});
					if (fileName.startsWith("thumbnail")) {
						thumbnailsToUpdate.add(fileName);
					}
				}
			}
			rs.close();
			updateThumbnails(currentDirectory, thumbnailsToDelete, thumbnailsToUpdate);
			replaceManualSqlite(currentDirectory);
			vffIndex.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			vffIndex.endTransaction();
			vffIndex.close();
			tempVffIndex.close();
			try {
				FileUtils.forceDelete(vffIndexTempFile);
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Deletes removed thumbnails, checks that every updated name stays inside the directory, then
	 * expands the updated ones from the delta index. A name that escapes the directory throws
	 * IOException, aborting the merge.
	 */
	private void updateThumbnails(File currentDirectory, List<String> thumbnailsToDelete, List<String> thumbnailsToUpdate) throws IOException {
		for (String thumbnail : thumbnailsToDelete) {
			File thumbnailFile = new File(currentDirectory, File.separator + thumbnail);
			if (!isInsideDirectory(currentDirectory, thumbnailFile)) {
				throw new IOException("Invalid file name: " + thumbnail);
			}
			FileUtils.forceDelete(thumbnailFile);
		}

		for (String thumbnail : thumbnailsToUpdate) {
			if (!isInsideDirectory(currentDirectory, new File(currentDirectory, File.separator + thumbnail))) {
				throw new IOException("Invalid file name: " + thumbnail);
			}
		}

		if (thumbnailsToUpdate.size() > 0) {
			VffExpander.expandWithVffIndex(currentDirectory, new File(currentDirectory, "vffindex-temp.sqlite"), thumbnailsToUpdate.toArray(new String[thumbnailsToUpdate.size()]));
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links first. The trailing separator stops a
	 * sibling prefix matching: with base /m/manual, /m/manual2/a is rejected while /m/manual/a
	 * passes.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Replaces manual.sqlite only when the delta supplied a new copy; otherwise the installed one
	 * stays.
	 */
	private void replaceManualSqlite(File currentDirectory) throws IOException {
		if (new File(currentDirectory, "manual-temp.sqlite").exists()) {
			FileUtils.forceDelete(new File(currentDirectory, "manual.sqlite"));
			FileUtils.moveFile(new File(currentDirectory, "manual-temp.sqlite"), new File(currentDirectory, "manual.sqlite"));
		}
	}


	/**
	 * Returns the first column of every referenced_files row whose container_file is null; the
	 * array is empty, not null, when no row matches.
	 */
	private String[] getStandardRelatedFiles(SQLiteDatabase db) {
		List<String> filenameList = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select * from referenced_files where container_file is null",
				null);


		while (cursor.moveToNext()) {
			filenameList.add(cursor.getString(0));
		}
		cursor.close();
		return filenameList.toArray(new String[filenameList.size()]);
	}
	

	
	/**
	 * "update" modifies the existing manual row, "add" creates one, and any other action changes
	 * nothing; the data source is closed even if the write throws.
	 */
	private void updateDatabase(ManualUpdate manualUpdate) {
		MasterDataSource datasource = MasterDataSourceFactory.masterDataSource(this);
		try {
			datasource.open();
			if (manualUpdate.getAction().equalsIgnoreCase("update")) {
				datasource.updateManual(ManualFactory.createManualFromUpdate(manualUpdate));
			} else if (manualUpdate.getAction().equalsIgnoreCase("add")) {
				datasource.createManual(ManualFactory.createManualFromUpdate(manualUpdate));
			}
		} finally {
			datasource.close();
		}
	}


}
