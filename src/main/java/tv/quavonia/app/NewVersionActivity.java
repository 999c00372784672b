/*
 * Shows an update screen whose site button downloads an APK from the URL passed in the launching
 * intent, checks it and hands it to the system package installer. onCreate reads the URL and
 * prepares one cancellable progress dialog that every download reuses. A site click goes to
 * startDownload, which either asks for storage permission, resuming in onRequestPermissionsResult,
 * or starts a DownloadTask. The task streams the file into app storage and reports percent
 * progress to the shared dialog. It launches the installer only when the archive's package name
 * and signatures match the running app. The task's wake lock is taken in onPreExecute and released
 * in onPostExecute or onCancelled.
 */
package tv.quavonia.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import iptv.quavonia.tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class NewVersionActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request code that onRequestPermissionsResult matches to know the storage request came from
	 * startDownload.
	 */
	private static final int SAVE_FILE_PERMISSION = 101;
	/**
	 * Intent extra key for the download URL; when the extra is absent, mBoxUpdateUrl is null and
	 * startDownload only shows an error toast.
	 */
	public static final String EXTRA_URL = "extra_install_url";
	private String mBoxUpdateUrl;

	private ProgressDialog mProgressDialog;
	private DownloadTask mDownloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_version);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mBoxUpdateUrl = intent.getStringExtra(EXTRA_URL);

		findViewById(R.id.btnMarket).setOnClickListener(this);
		findViewById(R.id.btnSite).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);


		// instantiate it within the onCreate method
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.title_dialog_download));
		// Starts indeterminate because the server may not send a length; onProgressUpdate switches
		// it to a bar once a percentage arrives.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog, by back key or touch outside, cancels the task with
				// interruption; doInBackground then returns at its next chunk and onCancelled
				// releases the wake lock.
				mDownloadTask.cancel(true);
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			startMain();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes after starting the player so this screen does not stay on the back stack.
	 */
	private void startMain() {
		Intent intent = new Intent(this, ExoPlayerActivityNew.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Any exception from a click is printed and swallowed, so a failed start leaves the screen
		// open.
		try {
			int id = view.getId();
			switch (id) {
				case R.id.btnSite:
					startDownload();

					break;

				case R.id.btnMarket:
					// The market button has no action.
					break;

				case R.id.btnClose:
					startMain();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDownload() {
		// TextUtils.isEmpty covers both a null and an empty URL.
		if (TextUtils.isEmpty(mBoxUpdateUrl)) {
			Toast.makeText(this,
				R.string.toast_download_error,
				Toast.LENGTH_LONG)
				.show();
		} else {
			if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
				// The answer arrives asynchronously in onRequestPermissionsResult; nothing starts
				// here.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					SAVE_FILE_PERMISSION);
			} else {
				// A new task each time, since an AsyncTask instance can execute only once.
				mDownloadTask = new DownloadTask(NewVersionActivity.this);
				mDownloadTask.execute(mBoxUpdateUrl);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SAVE_FILE_PERMISSION: {
				// An empty result array, given when the request is interrupted, counts as a
				// denial; a denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mDownloadTask = new DownloadTask(NewVersionActivity.this);
					mDownloadTask.execute(mBoxUpdateUrl);
				}
			}
		}
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Fixed name, so each download replaces the previous file.
		 */
		public static final String QUAVONIA_UPDATE_APK = "quavonia-update.apk";
		private Context context;
		private PowerManager.WakeLock mWakeLock;

		DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(params[0]);

				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// getContentLength gives -1 when the server sends no length; progress is then
				// never published and the dialog stays indeterminate.
				int fileLength =  urlConnection.getContentLength();
				// App-private storage: no other app can replace the file between the check and
				// the installer.
				String path = context.getFilesDir().getPath();
				File storeFolder = new File(path);
				storeFolder.mkdirs();

				File storeFile = new File(storeFolder, QUAVONIA_UPDATE_APK);
				if (storeFile.exists()) {
					storeFile.delete();
				}

				//create a new file, specifying the path, and the filename
				//which we want to save the file as.

				fileOutputStream = new FileOutputStream(storeFile);

				inputStream = urlConnection.getInputStream();

				byte[] buffer = new byte[1024];
				int byteRead = -1;
				long total = 0;

				// Each read returns up to 1024 bytes; -1 marks the end of the stream.
				while ((byteRead = inputStream.read(buffer)) != -1) {
					// A cancelled download stops here and hands nothing to the installer.
					if (isCancelled()) {
						return null;
					}
					fileOutputStream.write(buffer, 0, byteRead);
					total += byteRead;
					if (fileLength > 0) {
						// total is a long so total * 100 cannot overflow; for example, 512000 of
						// 1024000 bytes gives 51200000 / 1024000 = 50 percent.
						publishProgress((int) ((total * 100) / fileLength));
					}
				}

				// Closed before the check so the whole archive is flushed to disk when the package
				// manager parses it.
				fileOutputStream.close();
				inputStream.close();

				if (!isSignedLikeThisApp(storeFile)) {
					storeFile.delete();
					// The returned text becomes the toast shown by onPostExecute.
					return context.getString(R.string.toast_download_error);
				}

				// Readable, not writable, by the installer. From Android 7 on, it reads the file
				// through the manifest's FileProvider, as apps may hand on no file: link.
				storeFile.setReadable(true, false);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(context, context.getPackageName() + ".update", storeFile)
						: Uri.fromFile(storeFile),
					"application/vnd.android.package-archive");
				// The read grant lets the installer open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);

			} catch (Exception e) {
				// Any failure returns its message to be toasted; an exception without a message
				// returns null, so no toast appears.
				return e.getLocalizedMessage();
			} finally {
				// Closing again after a complete download does nothing.
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// Null means the installer was launched, and onPostExecute shows no toast.
			return null;
		}

		/**
		 * True only when the archive parses, names this app's package and carries at least one
		 * signature, and its signature array equals the installed one element by element in the
		 * same order; an unknown own package throws, which doInBackground turns into an error
		 * toast.
		 */
		private boolean isSignedLikeThisApp(File apkFile) throws PackageManager.NameNotFoundException {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
				apkFile.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = packageManager.getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archiveInfo != null
				&& context.getPackageName().equals(archiveInfo.packageName)
				&& archiveInfo.signatures != null
				&& archiveInfo.signatures.length > 0
				&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
			// The wake lock taken here is released in onPostExecute, or in onCancelled.
			mWakeLock.acquire();
			mProgressDialog.show();
			// Reset on every run because the dialog is shared across downloads and may still show
			// the last percentage.
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
		}

		@Override
		protected void onPostExecute(String error) {
			// Runs on the UI thread after doInBackground returns, whenever the task was not
			// cancelled.
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * A cancelled task skips onPostExecute, so the wake lock is released here.
		 */
		@Override
		protected void onCancelled() {
			mWakeLock.release();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			// progress[0] is the 0 to 100 percentage computed in doInBackground.
			mProgressDialog.setProgress(progress[0]);
		}
	}

	/**
	 * True when at least one activity accepts the intent in its default category.
	 */
	public boolean isAvaialable(Intent intent, Context context) {
		PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list =
			mgr.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
}
