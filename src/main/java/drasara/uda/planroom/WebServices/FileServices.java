/*
 * Moves project files between the device and remote HTTP services. Uploads go out as multipart
 * POSTs through an AsyncHttpClient, and its callbacks drive notification id 1. Downloads, folder
 * creation and deletion run as AsyncTasks: the blocking URLConnection work happens in
 * doInBackground, and notifications, dialogs, toasts and fragments are touched in onPostExecute.
 * Downloads write the bytes to app-private or external storage, store the path on the FolderFile
 * and pass the record to FolderFileLab.updateFolderFile; most of them then call addOfflineFile if
 * the task has not failed. The two static counters are shared by every upload method, so their
 * progress arithmetic stays consistent only while one upload or batch runs at a time.
 */
package drasara.uda.planroom.WebServices;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.FileChooserDialog;
import drasara.uda.planroom.UI.FilesListFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PagerFragment;
import drasara.uda.planroom.Utilities.FileOpen;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.Utilities.PlanroomApplication;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Holds only static members and is never instantiated in the code here. The counters below live
 * for the whole process and are read and reset from upload callbacks of all three upload methods.
 */
public class FileServices {

    /**
     * Number of files of the current asyncMultipleFileUpload batch that have finished, whether
     * they succeeded or failed. It is set back to 0 once it equals that batch's totalPhotos, so a
     * batch must end before another one starts.
     */
    private static int amountUploaded = 0;

    /**
     * Last percentage written to the upload notification, used to throttle updates to steps of at
     * least 2 points. Each finishing callback sets it back to 0 so the next upload's throttle
     * starts from zero.
     */
    private static int previousPublishPercentage = 0;

    /**
     * Sends the file at filePath as the multipart field "file", with projectId and parentId in the
     * query string. The method returns at once; results arrive later on the client's callbacks,
     * which update notification id 1 through the shared builder. With no connection it only shows
     * a toast and never touches the notification.
     */
    public static void uploadVideo(final Context context,
                                   final String filePath,
                                   final Integer projectId,
                                   final Integer parentId,
                                   final NotificationManager notificationManager,
                                   final NotificationCompat.Builder builder,
                                   final Fragment filesListFragment) {

        // Only this upload method checks connectivity first; asyncUploadPhoto and
        // asyncMultipleFileUpload post without checking.
        if (InternetUtils.checkInternetConnection(context)) {

            // The cast sits outside the try, so the caller must pass an Activity as context or the
            // ClassCastException leaves this method.
            final Activity activity = (Activity) context;
            // Integer values are joined into the string as text, so projectId 7 and parentId 12
            // give "api/Files?projectID=7&parentID=12", and a null shows up as the text "null".
            String serviceInfo = "api/Files?projectID=" + projectId + "&parentID=" + parentId;

            String url = "http://service.example:8080/" + serviceInfo;

            try {
                File file = new File(filePath);

                RequestParams params = new RequestParams();

                // RequestParams.put with a File throws FileNotFoundException when the file does
                // not exist; the catch below only prints it, so no failure notice or toast appears
                // in that case.
                params.put("file", file);

                AsyncHttpClient client = PlanroomApplication.createClient(context);
                client.post(url, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        builder.setContentText("100/100");
                        builder.setContentText(activity.getString(R.string.successful_upload));
                        // Reusing id 1 replaces the progress notification in place instead of
                        // adding a second one.
                        notificationManager.notify(1, builder.build());
                        // Resetting here lets the next upload's first progress step be published
                        // from 0 again.
                        previousPublishPercentage = 0;

                        // The passed fragment is refreshed directly only while the activity's
                        // current fragment is a list of files; refreshFilesPage then covers hosts
                        // that are a PagerFragment.
                        if(MainActivity.fragment instanceof FilesListFragment) {
                            FilesListFragment frag = (FilesListFragment) filesListFragment;
                            frag.refreshContent();
                        }
                        refreshFilesPage(filesListFragment);

                        Toast.makeText(context, context.getString(R.string.successful_upload), Toast.LENGTH_SHORT).show();

                        // DocumentsContract.deleteDocument needs API 19, so on older devices the
                        // source file stays. Any exception from the delete is printed and ignored,
                        // after the success notice and toast have already been shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(filePath));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // On failure no list is refreshed and the source is not deleted; the
                        // notification text and toast report the failure.
                        error.printStackTrace();
                        builder.setContentText("100/100");
                        builder.setContentText(activity.getString(R.string.upload_failed));
                        notificationManager.notify(1, builder.build());
                        previousPublishPercentage = 0;

                        Toast.makeText(context, context.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // The fraction of bytes sent is scaled to a percentage and truncated:
                        // 3,000,000 of 10,000,000 bytes gives 30.0 and then 30.
                        double percentProgressDecimal = (((double)bytesWritten)/((double)totalSize))*100;

                        int currentProgress = (int) percentProgressDecimal;

                        // A value is published only when it is at least 2 points above the last
                        // published one and is not 100. A run of 30, 31, 32 publishes 30 and 32
                        // and skips 31. The 100 state is left to onSuccess and onFailure.
                        if(((currentProgress - previousPublishPercentage) >= 2) && (currentProgress != 100)) {
                            builder.setProgress(100, currentProgress, false);
                            builder.setContentText(currentProgress + "/" + 100);
                            notificationManager.notify(1, builder.build());
                            previousPublishPercentage = currentProgress;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline: nothing is posted and the notification keeps whatever the caller last set
            // on it.
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one file the same way as uploadVideo, but skips the connectivity check and fills the
     * progress bar to 100 when it finishes. On success it refreshes the page currently shown by a
     * PagerFragment host. A failure to build the request is also reported through notification id
     * 1, not only printed.
     */
    public static void asyncUploadPhoto(final Context context,
                                        final String filePath,
                                        final Integer projectId,
                                        final Integer parentId,
                                        final NotificationManager notificationManager,
                                        final NotificationCompat.Builder builder,
                                        final Fragment filesListFragment){

        String serviceInfo = "api/Files?projectID=" + projectId + "&parentID=" + parentId;

        String url = "http://service.example:8080/" + serviceInfo;

        // Outside the try, as in uploadVideo, so a context that is not an Activity throws to the
        // caller.
        final Activity activity = (Activity) context;
        try {
            File file = new File(filePath);

            RequestParams params = new RequestParams();

            params.put("file", file);

            AsyncHttpClient client = PlanroomApplication.createClient(context);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The bar is filled before the final text is set, so the finished notification
                    // shows a full bar with the success text.
                    builder.setProgress(100, 100, false);
                    builder.setContentText("100/100");
                    builder.setContentText(activity.getString(R.string.successful_upload));
                    notificationManager.notify(1, builder.build());
                    previousPublishPercentage = 0;

                    try {

                        FilesListFragment frag;
                        // Everything in this try expects the passed fragment to be a PagerFragment
                        // whose view holds R.id.pager and whose current page is a
                        // FilesListFragment. Any other host, a view that does not exist yet, or
                        // another page type ends in the catch and is only printed.
                        PagerFragment pager = (PagerFragment) filesListFragment;

                        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);

                        PagerFragment.MyAdapter adapter = (PagerFragment.MyAdapter) viewPager.getAdapter();

                        // The adapter is asked for the item at the pager's current index, and that
                        // page is the one refreshed.
                        Fragment fragment = adapter.getItem(viewPager.getCurrentItem());

                        frag = (FilesListFragment) fragment;
                        frag.refreshContent();
                    } catch(Exception e) { e.printStackTrace(); }


                    // This refresh runs after the pager attempt and independently of it, so both
                    // paths can refresh content for one upload.
                    if(MainActivity.fragment instanceof  FilesListFragment) {
                        FilesListFragment frag = (FilesListFragment) filesListFragment;
                        frag.refreshContent();
                    }

                    Toast.makeText(context, context.getString(R.string.successful_upload), Toast.LENGTH_SHORT).show();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(filePath));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    // Failure also fills the bar, so the notification never stays at a partial
                    // percentage once the request has ended.
                    builder.setProgress(100, 100, false);
                    builder.setContentText("100/100");
                    builder.setContentText(activity.getString(R.string.upload_failed));
                    notificationManager.notify(1, builder.build());
                    previousPublishPercentage = 0;

                    Toast.makeText(context, context.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    double percentProgressDecimal = (((double)bytesWritten)/((double)totalSize))*100;

                    int currentProgress = (int) percentProgressDecimal;

                    // Same throttle as in uploadVideo: steps under 2 points and the value 100 are
                    // not published here.
                    if(((currentProgress - previousPublishPercentage) >= 2) && (currentProgress != 100)) {
                        builder.setProgress(100, currentProgress, false);
                        builder.setContentText(currentProgress + "/" + 100);
                        notificationManager.notify(1, builder.build());
                        previousPublishPercentage = currentProgress;
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building the request fails, for example when RequestParams.put finds no
            // file at filePath; the same failure notice as onFailure is shown.
            e.printStackTrace();
            builder.setProgress(100, 100, false);
            builder.setContentText("100/100");
            builder.setContentText(activity.getString(R.string.upload_failed));
            notificationManager.notify(1, builder.build());
            previousPublishPercentage = 0;

            Toast.makeText(context, context.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads one file of a batch; the caller calls it once per file with the same totalPhotos.
     * Each finished request, successful or not, increments the shared amountUploaded. The final
     * notice, refresh and toast appear only when the count reaches totalPhotos. Progress is
     * reported as a share of the whole batch, not of the single file.
     */
    public static void asyncMultipleFileUpload(final Context context,
                                               final String filePath,
                                               final Integer projectId,
                                               final Integer parentId,
                                               final int totalPhotos,
                                               final NotificationManager notificationManager,
                                               final NotificationCompat.Builder builder,
                                               final Fragment filesListFragment) {

        String serviceInfo = "api/Files?projectID=" + projectId + "&parentID=" + parentId;

        String url = "http://service.example:8080/" + serviceInfo;

        // As in the other uploads, the cast is outside the try and requires an Activity.
        final Activity activity = (Activity) context;

        try {
            File file = new File(filePath);

            RequestParams params = new RequestParams();

            params.put("file", file);

            AsyncHttpClient client = PlanroomApplication.createClient(context);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // Counting successes and failures alike means the batch still finishes when
                    // some files fail. With totalPhotos 3, the third callback of either kind makes
                    // the count 3 and triggers the final block.
                    amountUploaded += 1;

                    // Files that finish before the last one publish nothing here; their progress
                    // shows only through onProgress.
                    if(amountUploaded == totalPhotos) {
                        builder.setProgress(100, 100, false);
                        builder.setContentText("100/100");
                        builder.setContentText(activity.getString(R.string.upload_finished));
                        notificationManager.notify(1, builder.build());

                        // Both counters are cleared before the refresh and toast, so a new batch
                        // started from those calls begins at zero.
                        amountUploaded = 0;
                        previousPublishPercentage = 0;

                        // The list is refreshed once per batch, after the last file, through the
                        // same two paths as uploadVideo.
                        if(MainActivity.fragment instanceof FilesListFragment) {
                            FilesListFragment frag = (FilesListFragment) filesListFragment;
                            frag.refreshContent();
                        }
                        refreshFilesPage(filesListFragment);

                        Toast.makeText(context, context.getString(R.string.successful_upload), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();

                    // A failure still counts toward the batch total, so the final block below can
                    // run on a failed file.
                    amountUploaded += 1;

                    // The final notice is the same "finished" text either way. The toast reflects
                    // only whether the last completed file failed, and this path does not refresh
                    // the list.
                    if(amountUploaded == totalPhotos) {
                        builder.setProgress(100, 100, false);
                        builder.setContentText("100/100");
                        builder.setContentText(activity.getString(R.string.upload_finished));
                        notificationManager.notify(1, builder.build());
                        previousPublishPercentage = 0;
                        amountUploaded = 0;

                        Toast.makeText(context, context.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {

                    // The batch is treated as totalPhotos equal shares, and bytes of the current
                    // file fill only that file's share.
                    double totalPhotosDecimal = (double) totalPhotos;
                    double totalSizeDecimal = (double) totalSize;
                    double bytesWrittenDecimal = (double) bytesWritten;

                    // With totalPhotos 4 each file is worth 25 points.
                    double percentPerPhoto = 100/totalPhotosDecimal;

                    // Bytes sent are scaled into one share: 500 of 1000 bytes with totalPhotos 4
                    // gives 500*100/(4*1000) = 12.5. Adding 25 for each of 2 finished files gives
                    // 62.5, truncated to 62 below.
                    double percentProgressDecimal = (bytesWrittenDecimal*100)/(totalPhotosDecimal*totalSizeDecimal);

                    // overall progress includes the files already uploaded
                    percentProgressDecimal += percentPerPhoto * amountUploaded;

                    int currentProgress = (int) percentProgressDecimal;

                    // The last published value is not reset between files of a batch, so it only
                    // moves up. A callback that computes a lower value gives a negative change and
                    // is skipped.
                    int amountChanged = (currentProgress - previousPublishPercentage);
                    // The 2-point throttle and the exclusion of 100 match the single-file uploads;
                    // 100 is shown only by the final callback.
                    if((amountChanged >= 2) && (currentProgress != 100)) {
                        builder.setProgress(100, currentProgress, false);
                        builder.setContentText(currentProgress + "/" + 100);
                        previousPublishPercentage = currentProgress;
                        notificationManager.notify(1,builder.build());
                    }
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Refreshes the files page on screen when the upload was started under a PagerFragment, as
     * asyncUploadPhoto does; other hosts are left to the checks at the callers.
     */
    private static void refreshFilesPage(Fragment host) {
        // A host that is not a PagerFragment, or whose view is not created or already destroyed,
        // is skipped without error.
        if (host instanceof PagerFragment && host.getView() != null) {
            ViewPager viewPager = (ViewPager) host.getView().findViewById(R.id.pager);
            // Unlike the try in asyncUploadPhoto, nothing here catches a failed cast, so the
            // pager's adapter must be a PagerFragment.MyAdapter.
            Fragment page = ((PagerFragment.MyAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
            // Pages of other types are left unrefreshed.
            if (page instanceof FilesListFragment) {
                ((FilesListFragment) page).refreshContent();
            }
        }
    }

    /**
     * Downloads a picture by id, decodes it to a Bitmap and saves it as a PNG named after the
     * record's id in the app-private image directory. It then stores that path on folderFile and
     * marks the id offline. The outcome is shown on notification id 2, which the caller is
     * expected to have set up with a progress state.
     */
    public static void downloadPhoto(final Context context, final Integer id, final FolderFile folderFile, final NotificationManager nm,
                                     final android.support.v7.app.NotificationCompat.Builder builder) {

        if (InternetUtils.checkInternetConnection(context)) {
            // The username is stored in the "user_pref" preferences file under the key
            // "user_pref". If nothing is stored it reads as null.
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            final String username = preferences.getString("user_pref", null);

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Set when the photo could not be downloaded
                private boolean hasFailed;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String query = "";
                        try {
                            // A null username makes URLEncoder.encode throw. The catch leaves
                            // query as "", and new URL("") then throws MalformedURLException, an
                            // IOException that sets hasFailed.
                            query = URLEncoder.encode(username, "UTF-8");
                            query = "http://www.service.example/Download.ashx?id=" + String.valueOf(id) +
                                    "&username=" + query;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");

                        // getInputStream sends the request and waits for the response; on an HTTP
                        // connection a 4xx or 5xx status is thrown here as an IOException.
                        InputStream response = connection.getInputStream();

                        // decodeStream returns null when the body is not a decodable image.
                        // Turning that into an IOException lets the single catch below mark the
                        // failure.
                        Bitmap mBitmap = BitmapFactory.decodeStream(response);
                        if (mBitmap == null) throw new IOException("Not an image");

                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        Uri.fromFile(new File(dir, folderFile.getName()));

                        // The file name is the record's id, so downloading the same id again
                        // overwrites the earlier PNG. saveToInternalStorage returns null when it
                        // cannot write, which is turned into a failure on the next line.
                        folderFile.setFilePath(saveToInternalStorage(mBitmap, context, folderFile, folderFile.getId().toString()));
                        if (folderFile.getFilePath() == null) throw new IOException("Not saved");
                        // The record is passed on only after the path is known to be saved.
                        FolderFileLab.get(context).updateFolderFile(folderFile);

                    } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // onPostExecute runs on the main thread and reads the flag set in
                    // doInBackground. setProgress(0, 0, false) removes the progress bar from the
                    // notification.
                    builder.setContentText(context.getString(hasFailed ? R.string.download_failed : R.string.download_finished));
                    builder.setProgress(0,0,false);
                    nm.notify(2, builder.build());

                    if(!hasFailed) {
                        // Only a completed download is added as an offline file.
                        FolderFileLab.get(context).addOfflineFile(folderFile.getId());
                    }
                }
            };

            task.execute();

        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads a picture by id and writes it as a JPEG at quality 100 into the public Downloads
     * directory, under the record's name joined with its extension. The file is then registered in
     * the media store. Unlike downloadPhoto, this method leaves the record's file path unchanged
     * and does not mark the id offline.
     */
    public static void downloadPhotoExternal(final Context context, final Integer id, final FolderFile folderFile, final NotificationManager nm,
                                     final android.support.v7.app.NotificationCompat.Builder builder) {

        if (InternetUtils.checkInternetConnection(context)) {
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            // Same preference lookup as downloadPhoto; a null username ends in a failed URL and
            // hasFailed.
            final String username = preferences.getString("user_pref", null);

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Set when the photo could not be downloaded
                private boolean hasFailed;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String query = "";
                        try {
                            query = URLEncoder.encode(username, "UTF-8");
                            query = "http://www.service.example/Download.ashx?id=" + String.valueOf(id) +
                                    "&username=" + query;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");

                        InputStream response = connection.getInputStream();

                        Bitmap mBitmap = BitmapFactory.decodeStream(response);
                        // A body that does not decode as an image sets hasFailed through the
                        // catch.
                        if (mBitmap == null) throw new IOException("Not an image");

                        String root = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).toString();

                        String fname = folderFile.getName() + folderFile.getExt();
                        // fileInDirectory throws IOException when name and extension resolve
                        // outside Downloads, for example through a "../" part. That sets hasFailed
                        // and nothing is written.
                        File file = fileInDirectory(new File(root), fname);

                        FileOutputStream outputStream = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                        // The image is re-encoded as JPEG whatever its downloaded format; compress
                        // returning false is turned into a failure.
                        if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) throw new IOException("Not saved");
                        // The buffer is flushed and closed before the path is registered, so the
                        // media store row points at a complete file.
                        bos.flush();
                        bos.close();
                        // The absolute path becomes the DATA column of the new media store row.
                        addImageToGallery(file.getAbsolutePath(), context);
                        FolderFileLab.get(context).updateFolderFile(folderFile);
                    } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // Same notification outcome as downloadPhoto, on id 2.
                    builder.setContentText(context.getString(hasFailed ? R.string.download_failed : R.string.download_finished));
                    builder.setProgress(0,0,false);
                    nm.notify(2, builder.build());
                }
            };

            task.execute();

        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one row to the external images table of the media store: the current time as
     * DATE_TAKEN, the fixed type image/jpeg and filePath as DATA. The file itself is not touched,
     * and the URI returned by insert is discarded.
     */
    public static void addImageToGallery(final String filePath, final Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The fixed JPEG type matches the JPEG encoding used by downloadPhotoExternal.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Downloads any file by id as raw bytes and saves it in the public Downloads directory under
     * the record's id, with no extension. It then stores that path on folderFile, marks the id
     * offline, and reports the outcome on notification id 2.
     */
    public static void downloadFile(final Context context,
                                    final Integer id,
                                    final FolderFile folderFile,
                                    final NotificationManager nm,
                                    final android.support.v7.app.NotificationCompat.Builder builder) {

        if (InternetUtils.checkInternetConnection(context)) {
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            // Same preference lookup as the other downloads; a null username ends in hasFailed
            // through a malformed URL.
            final String username = preferences.getString("user_pref", null);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Set when the file could not be downloaded
                private boolean hasFailed;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String query = "";
                        try {
                            query = URLEncoder.encode(username, "UTF-8");
                            query = "http://www.service.example/Download.ashx?id=" + String.valueOf(id) +
                                    "&username=" + query;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        urlConnection.setRequestProperty("apikey", "YOUR_API_KEY");

                        InputStream in = urlConnection.getInputStream();

                        // The body is read in 32 KiB chunks into memory until read returns -1. The
                        // whole file is held in memory once before it is written, so memory use
                        // grows with the file size.
                        final int BUFFER_SIZE = 32768;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] byteChunk = new byte[BUFFER_SIZE];
                        int n;

                        while ( (n = in.read(byteChunk, 0, byteChunk.length)) != -1 ) {
                            baos.write(byteChunk, 0, n);
                        }
                        baos.flush();

                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        // The name is the text of an Integer, digits with at most a leading minus
                        // sign, so it cannot leave the directory. The same id downloaded again
                        // overwrites the earlier file.
                        File f = new File (dir, folderFile.getId().toString());

                        FileOutputStream fos = new FileOutputStream(f.getPath());

                        // Writing the whole buffer in one call means the file on disk appears only
                        // after the full body has arrived.
                        fos.write (baos.toByteArray());
                        fos.close();


                        // The path is set only after the write succeeded. An exception above
                        // leaves the record's earlier path in place.
                        folderFile.setFilePath(f.getPath());

                        FolderFileLab.get(context).updateFolderFile(folderFile);

                    } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    builder.setContentText(context.getString(hasFailed ? R.string.download_failed : R.string.download_finished));
                    builder.setProgress(0,0,false);
                    nm.notify(2, builder.build());

                    if(!hasFailed) {
                        FolderFileLab.get(context).addOfflineFile(folderFile.getId());
                    }
                }
            };

            task.execute();

        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads a file by id into the external storage root as "id.ext", shows progress with a
     * dialog instead of a notification, and opens the file when the download succeeds. The caller
     * must have shown progressDialog, since every outcome dismisses it.
     */
    public static void downloadFileAndOpen(final Context context,
                                    final Integer id,
                                    final FolderFile folderFile,
                                    final ProgressDialog progressDialog) {

        if (InternetUtils.checkInternetConnection(context)) {
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            // A missing username leads to a malformed URL and the failure toast.
            final String username = preferences.getString("user_pref", null);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Set when the file could not be downloaded
                private boolean hasFailed;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String query = "";
                        try {
                            query = URLEncoder.encode(username, "UTF-8");
                            query = "http://www.service.example/Download.ashx?id=" + String.valueOf(id) +
                                    "&username=" + query;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        urlConnection.setRequestProperty("apikey", "YOUR_API_KEY");

                        InputStream in = urlConnection.getInputStream();

                        // Same chunked in-memory read as downloadFile.
                        final int BUFFER_SIZE = 32768;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] byteChunk = new byte[BUFFER_SIZE];
                        int n;

                        while ( (n = in.read(byteChunk, 0, byteChunk.length)) != -1 ) {
                            baos.write(byteChunk, 0, n);
                        }
                        baos.flush();

                        // id 42 and extension "pdf" give "42.pdf". The extension comes from the
                        // record, so fileInDirectory rejects a value that would resolve outside
                        // the storage root.
                        File f = fileInDirectory(Environment.getExternalStorageDirectory(), folderFile.getId().toString() + "." + folderFile.getExt());

                        FileOutputStream fos = new FileOutputStream(f.getPath());

                        fos.write (baos.toByteArray());
                        fos.close();


                        // getFilePath is read again in onPostExecute to open the file, so it must
                        // be set here before the task ends.
                        folderFile.setFilePath(f.getPath());

                        FolderFileLab.get(context).updateFolderFile(folderFile);

                    } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Dismissed first so the dialog goes away on failure and on success alike.
                    progressDialog.dismiss();

                    if(hasFailed) {
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The offline mark is added before opening. If opening fails, the error is
                    // only printed and the mark stays.
                    FolderFileLab.get(context).addOfflineFile(folderFile.getId());

                    try {
                        // FileOpen.openFile receives the saved file and the record's extension.
                        FileOpen.openFile(context, new File(folderFile.getFilePath()), folderFile.getExt());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            task.execute();

        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves name inside dir and throws IOException when the result would lie outside it. Both
     * paths are made canonical, which resolves "..", "." and symbolic links before the prefix
     * test. The returned File is the non-canonical dir/name.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling from passing. Without it, "/storage/Download2/x"
        // would start with "/storage/Download" and be accepted.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // getCanonicalPath can itself throw IOException, which reaches the caller the same way as
        // a rejected name.
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Replaces file with the given bytes: any existing file is deleted, then the array is written
     * in one call. Every exception is printed and not rethrown, so the caller gets no sign of
     * failure.
     */
    private static void copyInputStreamToFileFromFiletype(byte[] in, File file) {

        if(file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());

            out.write(in);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to create a folder or album named after folderFile under parentId in project
     * prjId. Afterwards it refreshes the page shown by the host's pager and updates the static
     * file chooser dialog if it is open. A failed request is only printed; onPostExecute still
     * refreshes and dismisses the dialog.
     */
    public static void uploadFolder(final Context context,
                                 final Integer parentId,
                                 final Integer prjId,
                                 final FolderFile folderFile,
                                 final ProgressDialog progressDialog,
                                 final Fragment fragment,
                                 final boolean isAlbum) {

        if (InternetUtils.checkInternetConnection(context)) {
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            final String username = preferences.getString("user_pref", null);

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // isAlbum chooses the type sent to the server: "album" when true,
                        // otherwise "folder".
                        String type = (isAlbum) ? "album" : "folder";

                        String query = "";
                        try {
                            // parentId is sent twice, as id and as parentId. A null username or
                            // folder name makes encode throw; the catch leaves query empty, and
                            // new URL below then fails with an IOException that is only printed.
                            query = "http://www.service.example/service/onsite.asmx/FILES_CreateFolderOrAlbum?id=" + String.valueOf(parentId) +
                                    "&userName=" + URLEncoder.encode(username, "UTF-8") +
                                    "&name=" + URLEncoder.encode(folderFile.getName(), "UTF-8") +
                                    "&prjId=" + String.valueOf(prjId) +
                                    "&parentId=" + String.valueOf(parentId) +
                                    "&type=" + type;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");

                        // Requesting the input stream is what sends the call and waits for the
                        // reply; the body is not read. An error status surfaces here as an
                        // IOException.
                        connection.getInputStream();

                    } catch (IOException e) { e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {

                        FilesListFragment frag;

                        // fragment must be a host whose view contains R.id.pager. A null view or
                        // another layout ends in the catch, and the dialog is still dismissed
                        // below.
                        ViewPager viewPager = (ViewPager) fragment.getView().findViewById(R.id.pager);

                        PagerFragment.MyAdapter adapter = (PagerFragment.MyAdapter) viewPager.getAdapter();

                        Fragment current = adapter.getItem(viewPager.getCurrentItem());

                        // Only a FilesListFragment page is refreshed; other page types are
                        // skipped.
                        if(current instanceof FilesListFragment) {
                            frag = (FilesListFragment) current;
                            frag.refreshContent();
                        }
                    } catch(Exception e) { e.printStackTrace(); }
                    progressDialog.dismiss();

                    // fileChooserDialog and its isShowing flag are static state on
                    // FilesListFragment. When the chooser is open, it is redrawn so the new folder
                    // appears in it too.
                    if(FilesListFragment.fileChooserDialog != null && FilesListFragment.fileChooserDialog.isShowing) {
                        progressDialog.dismiss();
                        FilesListFragment.fileChooserDialog.updateUI();
                    }
                }
            };

            task.execute();

        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes data to the external storage root as a file named by fileID, deleting an existing
     * file of that name first. The path is stored on folderFile and the record is passed to
     * FolderFileLab before the bytes are written. Any IOException from opening or writing is
     * thrown to the caller.
     */
    public static void writeFile(byte[] data, Integer fileID, FolderFile folderFile, Context context) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), fileID.toString());
        if(file.exists()) {
            file.delete();
        }
        FileOutputStream out = new FileOutputStream(file.getPath());

        folderFile.setFilePath(file.getAbsolutePath());
        FolderFileLab.get(context).updateFolderFile(folderFile);

        out.write(data);
        out.close();
    }

    /**
     * Reads inputStream to its end in 8 KiB chunks and returns every byte read. An empty stream
     * gives an empty array. The stream is left open for the caller to close.
     */
    public static byte[] readFully(InputStream inputStream)
            throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    /**
     * Fetches the small version of a picture by id, with no connectivity check and no username,
     * and saves it as a PNG named id followed by "tiny" in the app-private image directory. The
     * path is stored as the record's thumbnail path and the id is marked offline. The caller must
     * have shown progressDialog, which is dismissed whatever the outcome.
     */
    public static void downloadThumbnail(final Context context, final Integer id, final FolderFile folderFile,
                                         final ProgressDialog progressDialog) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Set when the thumbnail could not be downloaded
            private boolean hasFailed;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String query = "";
                    try {
                        // The id is the only variable part of the address, so nothing needs
                        // encoding.
                        query = "http://files.service.example/picture/TINY/" + String.valueOf(id) + "/";
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    URL url = new URL(query);

                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("apikey", "YOUR_API_KEY");

                    InputStream in = urlConnection.getInputStream();

                    Bitmap mBitmap = BitmapFactory.decodeStream(in);
                    // A body that does not decode as an image marks the task as failed.
                    if (mBitmap == null) throw new IOException("Not an image");

                    // id 42 gives the file "42tiny", kept apart from the full picture "42" that
                    // downloadPhoto writes to the same directory.
                    folderFile.setThumbnailFilePath(FileServices.saveToInternalStorage(mBitmap, context, folderFile, folderFile.getId().toString() + "tiny"));
                    if (folderFile.getThumbnailFilePath() == null) throw new IOException("Not saved");
                    FolderFileLab.get(context).updateFolderFile(folderFile);

                } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(!hasFailed) {
                    // A saved thumbnail also adds the id through addOfflineFile, the same call the
                    // full downloads use.
                    FolderFileLab.get(context).addOfflineFile(folderFile.getId());
                }
                progressDialog.dismiss();
            }
        };

        task.execute();
    }

    /**
     * Writes bitmapImage as a PNG named pathName in the app-private image directory and returns
     * its absolute path, or null when the file cannot be opened or encoding fails. An existing
     * file of that name is overwritten. Callers treat null as the failure signal.
     */
    public static String saveToInternalStorage(Bitmap bitmapImage, Context context,
                                               FolderFile folderFile, String pathName) {

        ContextWrapper cw = new ContextWrapper(context);
        // app-private directory "app_imageDir"
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // pathName is used as given. Callers here pass an id, or an id plus "tiny".
        File mypath=new File(directory, pathName);

        FileOutputStream fos = null;
        try {

            // Quality 100 has no effect for PNG, which is lossless.
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("Not saved");
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null here is the only failure signal; the finally block still closes the
            // stream first.
            return null;
        } finally {
            // Closing in finally releases the file on the success path and after a failed compress
            // alike; an error while closing is only printed.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Writes bitmapImage as a PNG named pathName in the public Downloads directory and returns its
     * absolute path, or null on failure, like saveToInternalStorage. mkdirs creates Downloads when
     * it is missing and does nothing when it exists.
     */
    public static String saveToExternalStorage(Bitmap bitmapImage, Context context,
                                               FolderFile folderFile, String pathName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        Uri fileLoaction = Uri.fromFile(new File(dir, folderFile.getName()));
        File mypath=new File(dir, pathName);
        new DownloadManager.Request(fileLoaction);
        FileOutputStream fos = null;
        try {
            // The output file is named by pathName, not by the record's name.
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("Not saved");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Copies in from its current position to its end into file in 8 KiB chunks. Every exception is
     * printed and not rethrown, so the caller cannot tell a partial or failed copy from a complete
     * one. The input stream is left open for the caller.
     */
    private static void copyInputStreamToFile(InputStream in, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams a video by id to the external storage root under the record's id, stores that path
     * on folderFile, reports the outcome on notification id 2, and starts a viewer for it. Unlike
     * the other downloads, it also dismisses progressDialog when offline.
     */
    public static void downloadVideo(final Context context,
                                    final Integer id,
                                    final FolderFile folderFile,
                                    final NotificationManager nm,
                                    final android.support.v7.app.NotificationCompat.Builder builder,
                                    final ProgressDialog progressDialog) {

        if (InternetUtils.checkInternetConnection(context)) {
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            // A null username ends in a malformed URL, hasFailed, and the failure notice.
            final String username = preferences.getString("user_pref", null);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // Set when the video could not be downloaded
                private boolean hasFailed;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String query = "";
                        try {
                            query = URLEncoder.encode(username, "UTF-8");
                            query = "http://www.service.example/Download.ashx?id=" + String.valueOf(id) +
                                    "&username=" + query;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        URL url = new URL(query);

                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");

                        InputStream response = connection.getInputStream();

                        // Named by the id alone, so a second download of the same id replaces the
                        // first file.
                        File mypath=new File(Environment.getExternalStorageDirectory(), folderFile.getId().toString());

                        // The body is written straight to disk in chunks, so memory use does not
                        // grow with the video's size as it does in downloadFile.
                        copyInputStreamToFile(response, mypath);

                        // The path is recorded once the copy call returns.
                        folderFile.setFilePath(mypath.getAbsolutePath());
                        FolderFileLab.get(context).updateFolderFile(folderFile);

                    } catch (IOException e) { hasFailed = true; e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute expects context to be an Activity, both for this cast and for
                    // starting the viewer.
                    progressDialog.dismiss();
                    Activity act = (Activity) context;
                    builder.setContentText(context.getString(hasFailed ? R.string.download_failed : R.string.download_finished));
                    builder.setProgress(0,0,false);
                    nm.notify(2, builder.build());
                    // A finishing activity gets only the notification, and no viewer is started
                    // from it.
                    if(!hasFailed && !act.isFinishing()) {
                        Uri uri = Uri.fromFile(new File(folderFile.getFilePath()));

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "video/*");
                        context.startActivity(intent);
                    }
                }
            };

            task.execute();

        } else {
            // Offline, the dialog is dismissed here because no task will run to dismiss it.
            progressDialog.dismiss();
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to copy or move folderFile by a PUT whose query carries the action and
     * dataInfo. On a successful move it updates the local records of the old parent, the file and
     * the new parent. A copy only closes the dialogs. A failure closes only the progress dialog
     * and shows a toast, so the chooser dialog stays open.
     */
    public static void moveFile(final Context context,
                                final FolderFile folderFile,
                                final FolderFile newParent,
                                final String dataInfo,
                                final boolean isCopy,
                                final FileChooserDialog dialog,
                                final ProgressDialog mProgressDialog) {

        // isCopy chooses the action word sent to the server: "COPY" when true, otherwise "MOVE".
        String copyType = (isCopy) ? "COPY": "MOVE";

        // dataInfo is appended as given, so the caller must pass text that is already valid in a
        // query string.
        String url = "http://service.example:8080/api/Files/" + folderFile.getId() + "?action=" + copyType + "&fileInfo=" + dataInfo;

        RequestParams params = new RequestParams();
        params.put("file", folderFile);

        AsyncHttpClient client = PlanroomApplication.createClient(context);
        client.put(url, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                FolderFileLab mFolderFileLab = FolderFileLab.get(context);

                // A copy leaves the file where it is; it shows in the new folder once that folder is refreshed
                if (isCopy) {
                    mProgressDialog.dismiss();
                    dialog.dismiss();
                    return;
                }

                /// OLD PARENT
                FolderFile oldParent = mFolderFileLab.getFolderFile(folderFile.getParent());

                // The old parent is looked up from the file's current parent id, which must happen
                // before setParent below changes it.
                oldParent.removeChild(folderFile.getId());
                mFolderFileLab.updateFolderFile(oldParent);


                /// CURRENT FILE
                folderFile.setParent(newParent.getId());
                // The file takes its parent name and project fields from the new parent, so a move
                // into another project updates the project on the record too.
                folderFile.setParentName(newParent.getName());
                folderFile.setProjectId(newParent.getProjectId());
                folderFile.setProjectName(newParent.getProjectName());
                // The modified date is the device's current time, not a value returned by the
                // server.
                folderFile.setModifiedDate(new Date());
                mFolderFileLab.updateFolderFile(folderFile);

                /// NEW PARENT
                newParent.addChild(folderFile.getId());
                mFolderFileLab.updateFolderFile(newParent);

                // Both dialogs close only after all three records have been passed to
                // updateFolderFile.
                mProgressDialog.dismiss();
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the progress dialog closes on failure, so the chooser can be used again.
                mProgressDialog.dismiss();

                Toast.makeText(context, context.getString(R.string.move_failed), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
    }

    /**
     * Deletes folderFile on the server and, on success, removes it from its parent, deletes its
     * descendants and record, and clears its offline mark. The URL is built on the calling thread;
     * the connectivity check and request run in the background. A caller deleting several files
     * passes isLast true only for the last one, so the fragment refreshes and the dialog closes
     * once.
     */
    public static void deleteFile(final Context context,
                                   final FolderFile folderFile,
                                    final FilesListFragment fragment,
                                    final ProgressDialog progressDialog,
                                    final boolean isLast) {

        SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String username = preferences.getString("user_pref", null);

        String tempUrl = "";
        try {
            // A null username makes encode throw. tempUrl stays "", and new URL in the background
            // then throws, which sets hasFailed and shows the delete failure toast.
            tempUrl = "http://service.example/service/onsite.asmx/FILES_DeleteFile?userName="
                            + URLEncoder.encode(username, "UTF-8") + "&fileID=" + folderFile.getId();
        } catch(Exception e) {
            e.printStackTrace();
        }

        final String url = tempUrl;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // Set when the connectivity check in the background passed; onPostExecute uses it to
            // choose between the delete result and the offline toast.
            private boolean isOnline;
            // Set when the delete request could not be sent
            private boolean hasFailed;

            @Override
            protected Void doInBackground(Void... params) {
                // Checked on the background thread, so offline is only known after the task has
                // started.
                if(InternetUtils.checkInternetConnection(context)) {

                    isOnline = true;

                    try {
                        URL url2 = new URL(url);

                        HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        urlConnection.setRequestProperty("apikey", "YOUR_API_KEY");

                        // Requesting the input stream sends the call; an error status or network
                        // problem throws and sets hasFailed.
                        urlConnection.getInputStream();
                    } catch (Exception e) {
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(isOnline) {
                    FolderFileLab mFolderFileLab = FolderFileLab.get(context);
                    // The parent comes from getParentCurrent, not from the file's own parent
                    // field; -1 skips the parent update.
                    Integer id = mFolderFileLab.getParentCurrent();
                    if(hasFailed) {
                        // On failure every local record stays as it was; only the toast appears.
                        Toast.makeText(context, context.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        if(id != -1) {
                            FolderFile parent = mFolderFileLab.getFolderFile(id);
                            parent.removeChild(folderFile.getId());
                            mFolderFileLab.updateFolderFile(parent);
                        }
                        // Descendants are removed first, then the record itself, then its offline
                        // mark, so none of them stays behind once the server confirmed the delete.
                        mFolderFileLab.deleteFolderWithChildren(folderFile.getId());
                        mFolderFileLab.deleteFolderFile(folderFile);
                        mFolderFileLab.removeOfflineFile(folderFile.getId());
                    }

                    // Runs on failure as well, so the last call of a batch refreshes the list and
                    // closes the dialog even if its own delete failed.
                    if(isLast) {
                        fragment.updateUI();
                        // progressDialog may be null, for example when a single file is deleted
                        // without a dialog.
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    // toasts must be shown on the UI thread
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }
}
