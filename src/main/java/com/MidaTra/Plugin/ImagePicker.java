package com.MidaTra.Plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <h1>ImagePicker</h1>
 *
 * Android activity used from Unity3D to let the end user pick a file or
 * an image from the camera or the gallery, or to receive files shared
 * with the app. Images are scaled, rotated and cached locally and the
 * resulting path is sent back to Unity with UnitySendMessage.
 */

public class ImagePicker extends Activity {

    //! Active debug level, change this before calling selectImage to enable
    public static int debug = 0;

    //! Standard tag not typical but needed for easy recognition on android's log system.
    public static final String TAG = "MidaTra.ImagePicker";

    //! Columns queried when resolving a file name from a content Uri.
    private final static String[] projectionAll = new String[]
            {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME,
            };
    private final static String[] dataProjection = new String[] {MediaStore.MediaColumns.DATA};

    //! Container element for all functional settings
    public final ImagePickerData mData;

    //! Container element for the externally shared data
    public static ArrayList<Uri> receivedFiles = null;

    //! request mode, raised once a result or cancel has reached Unity
    private int requestMode = 0;

    //! whether a progress window feature was granted
    private boolean progressEnabled = false;

    /**
     * Entry point for this activity when called from Unity3D.
     *
     * Starts the picker on the current Unity activity.
     *
     * @param data is container with properties of how to interact with ImagePicker
     */
    public static void selectImage(ImagePickerData data) {
        selectFile(UnityPlayer.currentActivity, data);
    }

    public static void selectFile(ImagePickerData data) {
        selectFile(UnityPlayer.currentActivity, data);
    }

    public static void selectImage(Activity activity, ImagePickerData data) {
        selectFile (activity, data);
    }

    /**
     * Called from Unity3D with configuration data for selection
     * and response
     *
     * @param activity is the current Unity Android Activity instance
     * @param data is container with properties of how to interact with ImagePicker
     */
    public static void selectFile(Activity activity, ImagePickerData data) {
        // onCreate matches this custom action to start a picker, and the settings travel as
        // extras.
        Intent intent = new Intent(activity, ImagePicker.class);
        intent.setAction("MidaTra.ImagePicker.Select");
        data.toExtras(intent);
        activity.startActivity(intent);
    }

    /**
     * Determine how many files the user has selected for sharing
     * @return total number of files that can be obtained with receiveFile
     */
    public static int getReceivedCount() {
        int result = 0;
        if (receivedFiles != null) {
            logInfo("received file count: ", receivedFiles.size());
            result = receivedFiles.size();
        }
        return result;
    }

    public static void removeReceivedEntry(int startInx, int count) {
        if (receivedFiles != null) {
            if (startInx >= 0 && startInx < receivedFiles.size()) {

                // Each removal moves the next entry into startInx, so count consecutive entries
                // are taken from that position.
                while (count > 0) {
                    receivedFiles.remove(startInx);
                    --count;
                }
            }
        }
    }

    public static String getReceivedPath(int startInx) {
        String imgPath = null;
        // Returns null for a missing list, a bad index or an entry that cannot be resolved.
        if (receivedFiles == null) {
            logWarning("No received files");
        } else if (startInx >= 0 && startInx < receivedFiles.size()) {
            try {
                imgPath = resolvePathFromColumns(receivedFiles.get(startInx), dataProjection);
            } catch (Exception e) {
                logError("invalid received file entry at: ", startInx, " of ", receivedFiles.size());
                if (debug > 0){
                    e.printStackTrace();
                }
            }
        } else {
            logWarning("Received file index out of bounds");
        }
        return imgPath;
    }

    /**
     * Processes the received file at the given index and sends its
     * cached path to the callback.
     *
     * @param startInx is the index of the received file to process
     * @param data is the parameters to use and the callback to use when processing each file
     */
    public static void receiveFile(ImagePickerData data, int startInx) {
        data.validate();
        receiveFile(data, data.fileName, startInx);
    }

    public static void receiveFile(ImagePickerData data, String defName, int startInx) {
        data.validate();
        Uri uri = null;
        try {
            if (startInx >= 0 && startInx < receivedFiles.size()) {
                uri = receivedFiles.get(startInx);
                if (uri != null) {
                    data.fileName = numberedName(defName, startInx);
                    notifyVerbose(data, "Processing #" , startInx, " at ", uri.getPath());
                    String filepath = cacheImage(data, uri);
                    // Unity receives "index|path", for example "2|.../photo3.jpg", so it can match
                    // each result to its entry.
                    filepath = startInx + "|" + filepath;
                    callUnity(data, data.callback, filepath);
                    // Removing shifts every later entry down by one, so index-based callers must
                    // allow for it.
                    if (data.removeReceived) {
                        receivedFiles.remove(startInx);
                    }
                    // Restores the caller's name so the next call numbers from the same base.
                    data.fileName = defName;
                    return;
                } else {
                    notifyWarning(data,
                            "index: ", startInx, " for receivedFiles did not contain a valid filepath");
                }
            } else {
                notifyWarning(data, "index: ", startInx, " for receivedFiles was invalid");
            }
        } catch (Exception e) {
            if (uri != null) {
                notifyWarning(data, "Could not process: ", uri.getPath());
            } else {
                notifyWarning(data, "Could not process empty Uri");
            }
            if (debug > 0){
                e.printStackTrace();
            }
        }
    }

    /**
     * Later entries get a numbered name so they don't overwrite the first. With "photo", index 1
     * becomes "photo2" and index 2 becomes "photo3", while index 0 keeps "photo".
     */
    private static String numberedName(String name, int index) {
        if (name != null && index > 0) {
            return name + (1 + index);
        }
        return name;
    }

    public static void receiveAllFiles(ImagePickerData data) {
        data.validate();
        notifyVerbose(data, "Received images processing: ", getReceivedCount());

        // Per-file removal is turned off during the loop so indexes stay stable. If removal was
        // requested, the whole list is dropped afterwards.
        boolean doRemove = data.removeReceived;
        data.removeReceived = false;
        String fileName = data.fileName;
        for (int idx=0; receivedFiles != null && idx < receivedFiles.size(); ++idx) {
            receiveFile(data, fileName, idx);
        }
        data.fileName = fileName;
        if (doRemove && receivedFiles != null) {
            receivedFiles.clear();
            receivedFiles = null;
        }
        notifyVerbose(data, "done processing received");
    }

    public static void openFile(ImagePickerData data, String path) {
        Uri uri;
        // Strings starting with "content:" are parsed as Uris. Anything else must be an existing
        // file, or only a warning is sent.
        if (path.startsWith("content:")) {
            // we have a content path
            uri = Uri.parse(path);
        } else {
            // we have a filesystem path
            File file = new File(path);
            if (!file.exists()) {
                notifyWarning(data, "File does not exist: ", path);
                return;
            }
            uri = Uri.fromFile(file);
        }
        data.validate();
        try {
            String filepath = cacheImage(data, uri);
            // Unity always gets a string, and an empty path signals that caching failed.
            if (filepath == null) {
                filepath = "";
            }
            callUnity(data, data.callback, filepath);
        } catch (Exception e) {
            notifyError(data, "Error processing file: ", path);
            if (debug > 0){
                e.printStackTrace();
            }
        }
    }

    public ImagePicker() {
        super();
        mData = new ImagePickerData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this comes right after
        // super.onCreate. If neither feature is granted, the progress calls in onActivityResult
        // are skipped.
        progressEnabled = requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS) || requestWindowFeature (Window.FEATURE_PROGRESS);

        Intent intent = getIntent();
        mData.fromExtras(intent);
        requestMode = 0;
        // The mode doubles as the request code and decides processing: 1 and 2 cache a scaled
        // image (2 is best fit), and any other value only resolves a path. A nonzero mode from
        // Unity overrides the choice based on type.
        if (mData.mode != 0) {
            requestMode = mData.mode;
        } else if (mData.type.startsWith("image")) {
            if (mData.bestFit) {
                requestMode = 2; // best fit
            } else {
                requestMode = 1; // default fit
            }
        } else { // default to ACTION_GET_CONTENT
            requestMode = 3;
        }
        if (requestMode != 0) {
            notifyVerbose(mData, "Mode override: ", requestMode);
        }
        String action = intent.getAction();

        // A saved state means the activity was recreated while a picker was open. No new picker is
        // started, and the pending result is still delivered to onActivityResult.
        if (savedInstanceState != null) {
            notifyVerbose(mData, "Resuming ImagePicker ", mData.fileName);
        }
        else if (Intent.ACTION_SEND.equals(action)) {
            // Shares from other apps are kept in the static list, and the main Unity activity is
            // brought back. Unity reads them later through getReceivedCount and receiveFile.
            logInfo("receiving file");

            Uri receivedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (receivedUri != null && isAcceptedShare(receivedUri)) {
                if (receivedFiles == null) {
                    receivedFiles = new ArrayList<Uri>();
                }
                receivedFiles.add(receivedUri);
            }

            relaunchMain();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            logInfo("receiving files");
            ArrayList<Uri> receivedList = acceptedShares(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            if (receivedFiles == null) {
                receivedFiles = receivedList;
            } else {
                receivedFiles.addAll(receivedList);
            }

            relaunchMain();
        } else if ("MidaTra.ImagePicker.Select".equals(action)) {
            if (mData.useDefault) {
                if (mData.showCamera) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        notifyVerbose (mData, "Camera available");

                        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Must specify matching filename
                        String filename= createFileName (mData);
                        Uri photoUri= createFileUri (mData,filename);

                        // Pass on the extra for the camera
                        notifyVerbose(mData, "Camera output:", photoUri.toString());
                        // The file Uri itself is stored on this activity's own intent. Camera apps
                        // given EXTRA_OUTPUT may return a null result Intent, and onActivityResult
                        // then reads the Uri back from getIntent().
                        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraUri(photoUri));

                        // Read and write access to the specified file for the camera
                        camera_intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Record for processing when returned
                        intent.putExtra (MediaStore.EXTRA_OUTPUT, photoUri);

                        // Fire intent to Camera
                        startActivityForResult (camera_intent, requestMode);
                    } else {
                        notifyError(mData, "This device has no camera!");
                        finish ();
                    }
                } else {

                    // ACTION_OPEN_DOCUMENT exists from KitKat on. Older versions use
                    // ACTION_GET_CONTENT.
                    Intent pickDialog = createPickIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

                    startActivityForResult(pickDialog, requestMode);
                }
            } else {
                Intent pickDialog = Intent.createChooser(createPickIntent(false), mData.dialog);

                if (mData.showCamera) {
                    String filename= createFileName (mData);
                    Uri photoUri= createFileUri (mData,filename);
                    // Stored on the launching intent so a camera picked from the chooser can be
                    // recovered when it returns a null Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Camera apps appear as extra chooser entries, each aimed at an explicit
                    // component and given the output Uri.
                    pickDialog.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            createCameraIntents(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), createCameraUri(photoUri)));
                }

                startActivityForResult(pickDialog, requestMode);
            }
        } else {
            logInfo("No response to: ", action);
        }
    }

    private ArrayList<Uri> acceptedShares(ArrayList<Uri> uris) {
        if (uris == null) {
            return null;
        }
        ArrayList<Uri> accepted = new ArrayList<Uri>(uris.size());
        for (Uri uri : uris) {
            if (uri != null && isAcceptedShare(uri)) {
                accepted.add(uri);
            }
        }
        return accepted;
    }

    private boolean isAcceptedShare(Uri uri) {
        // Shares pointing into this app's own data directory, or served by this app's own content
        // provider, are dropped. Other schemes, and authorities no provider resolves, are
        // accepted.
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            // Unity gets the path decoded further by resolvePath, so that form is checked too.
            try {
                return path != null && !isInsideDir(getApplicationInfo().dataDir, path)
                        && !isInsideDir(getApplicationInfo().dataDir, resolvePath(uri));
            } catch (Exception e) {
                return false;
            }
        }
        if ("content".equals(scheme) && uri.getAuthority() != null) {
            ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return info == null || !getPackageName().equals(info.packageName);
        }
        return true;
    }

    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Comparing with a trailing separator keeps a sibling such as "app_data2" from
            // matching the base "app_data". Canonical paths resolve ".." and symbolic links first.
            // If either path cannot be resolved, it counts as inside, so callers decline it.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private Intent createPickIntent(boolean openDocument) {
        Intent result = openDocument ? new Intent (Intent.ACTION_OPEN_DOCUMENT) : new Intent(Intent.ACTION_GET_CONTENT);
        result.addCategory(Intent.CATEGORY_OPENABLE);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The picker receives the same extras as this activity.
        mData.toExtras(result);
        if (mData.selectMultiple) {
            result.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Values of 1000 or more mean a result already reached Unity: processResult adds 1000, and
        // a cancel with a cancel callback adds 4000. Below that, the picker closed without
        // delivering anything, so the main callback still gets an empty path to end the request,
        // unless a configuration change recreates this activity, whose new copy gets the result.
        if (requestMode < 1000 && !isChangingConfigurations()) {
            // No result was delivered, notify Unity with an empty path
            callUnity (mData, mData.callback, "");
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent result) {
        notifyVerbose(mData, "onResult: ", Integer.toString(resultCode));

        if (resultCode == Activity.RESULT_CANCELED) {
            if (mData.callbackCancel != null) {
                // Adding 4000 lifts the request mode above the onDestroy threshold so no second,
                // empty callback follows the cancel message. Without a cancel callback, onDestroy
                // sends the empty path instead.
                requestMode += 4000;
                callUnity (mData, mData.callbackCancel, Integer.toString(requestMode));
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            try {
                if (progressEnabled) {
                    logInfo("displaying indeterminate progresbar");
                    setProgressBarIndeterminate(true);

                    setProgressBarIndeterminateVisibility(true);
                    setProgressBarVisibility(true);
                }

                // A null result is expected from cameras that wrote to EXTRA_OUTPUT. The launching
                // intent carries that Uri, stored before the camera was started.
                if (result == null) {
                    result = getIntent();
                    notifyVerbose(mData, "Received a null Intent");
                    if (result == null) {
                        notifyError(mData, "no information from camera, failsafe failed");
                    } else {
                        notifyWarning(mData, "no information from camera, using failsafe");
                    }
                }

                Uri fileUri;
                if (result.hasExtra (MediaStore.EXTRA_OUTPUT)) {
                    fileUri = result.getParcelableExtra (MediaStore.EXTRA_OUTPUT);
                    notifyVerbose(mData, "Extra result: ", fileUri);
                } else if (result.getData() == null) {
                    Bundle extras = result.getExtras();
                    if (debug > 2 && extras != null) {
                        logInfo("Extra data:");
                        for (String key : extras.keySet()) {
                            logInfo(key, " ", extras.get(key));
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // A multiple selection arrives as ClipData with no single data Uri, and
                        // each item goes to Unity separately. The early finish below skips the
                        // progress-bar reset.
                        ClipData clip = result.getClipData();
                        if (clip != null) {
                            // Later items get a numbered name, as received files do.
                            String fileName = mData.fileName;
                            for (int i = 0; i < clip.getItemCount(); ++i) {
                                ClipData.Item item = clip.getItemAt(i);
                                if (item != null) {
                                    mData.fileName = numberedName(fileName, i);
                                    processResult(requestCode, item.getUri());
                                }
                            }
                            mData.fileName = fileName;
                        }
                    } else {
                        notifyWarning(mData, "ImagePicker received no data");
                    }
                    finish();
                    return;
                } else {
                    fileUri = result.getData();
                    notifyVerbose(mData, "Data result: ", fileUri);
                }
                processResult(requestCode, fileUri);
            } catch (Exception e) {
                notifyWarning(mData, "ImagePicker received invalid data");
                notifyError(mData, e.getMessage());
            }
            if (progressEnabled) {
                setProgressBarIndeterminateVisibility(false);
                setProgressBarVisibility(false);
            }
        }
        finish();
    }

    private void processResult(int requestCode, Uri fileUri) throws Exception {
        String imagePath= null;
        if (fileUri != null) {
            switch (requestCode) {
                case 1: // DEFAULT
                case 2: // BEST
                    imagePath = cacheImage(mData, fileUri);
                    break;
                default: {
                    imagePath = resolvePathFromColumns(fileUri, ImagePicker.dataProjection);
                }
                break;
            }
        } else {
            notifyWarning(mData, "ImagePicker received invalid input");
        }
        // Marks the request as answered for onDestroy. With several clip items this runs once per
        // item, and the total only grows.
        requestMode += 1000;
        callUnity(mData, mData.callback, imagePath);
    }

    private void relaunchMain() {
        String package_name= getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(package_name);
        logInfo("launchMain flags ", intent.getFlags());
        // SINGLE_TOP reuses the main activity when it is already on top instead of stacking a new
        // copy.
        intent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity (intent);
        finish();
    }

    private Intent[] createCameraIntents(Intent cameraIntent, Uri photoUri) {
        PackageManager packageManager = getPackageManager();

        // Add the camera options.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);
        List<Intent> cameraIntents = new ArrayList<Intent>(listCam.size());
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(cameraIntent);
            intent.setComponent(new ComponentName(
                    res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            if (photoUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            cameraIntents.add(intent);
        }
        return cameraIntents.toArray(new Intent[0]);
    }

    private static String createFileName(ImagePickerData data) {
        if (data.fileName == null || data.fileName.length() == 0) {
            // Without a name, the camera file is stamped "IMG-" plus day, month, year, time and
            // milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
            String stamp = "IMG-" + dateFormat.format(new Date());
            // createFileUri places the file in fileSubDir, so the name carries no directory.
            return stamp + ".jpg";
        }
        // The camera file name always gets a JPEG extension, because a negative compression is
        // replaced by 90 here.
        int quality = data.compression >= 0 ? data.compression : 90;
        return addExtension(quality, data.fileName);
    }

    private static Uri createFileUri (ImagePickerData data, String filename) {
        File dir = getPicturesDir(data.fileSubDir);
        File result = new File(dir, filename);
        return Uri.fromFile(result);
    }

    /**
     * From Android 7 a file Uri may not leave the app, so the camera gets a MediaStore entry for
     * the file and writes through it.
     */
    private Uri createCameraUri(Uri fileUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return fileUri;
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.DATA, fileUri.getPath());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Lazy initializing routine to get the file directory
     * @return the private directory, or its sub directory when one is given
     */
    private static File getOrCreateDir(String extraDir) {
        int endChar = 0;
        File dir = UnityPlayer.currentActivity.getDir("", 0);
        if (extraDir.length() > 0) {
            // A leading '/' is dropped. The sub directory is applied only when it ends with '/'
            // and that end index is above 1. For example, "/pics/" becomes "pics", while "pics"
            // without a trailing slash leaves the base directory.
            int startChar = extraDir.startsWith("/") ? 1 : 0;
            if (extraDir.endsWith("/")) {
                endChar = extraDir.length() - 1;
            }
            if (endChar > 1) {
                dir = new File(dir, extraDir.substring(startChar, endChar));
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    private static File getPicturesDir(String extraDir) {
        File dir;
        if (isNotEmpty(extraDir)) {
            dir = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES), extraDir);
        } else {
            dir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES);
        }
        // The public pictures directory, or its sub directory, is created on demand.
        // getExternalDir passes null to get the root.
        if (!dir.exists()) {
            dir.mkdirs ();
        }
        return dir;
    }

    public static String getExternalDir() {
        if (debug > 2) {
            logInfo("Storage State: ", Environment.getExternalStorageState());
        }
        return getPicturesDir(null).getPath();
    }

    /**
     * @return String that points to the app's private file directory.
     */
    public static String getFileDir() {

        return getOrCreateDir("").getPath();
    }

    /* Get the real path from the URI */
    private static String resolvePath(Uri uri) throws Exception {
        return resolvePathFromColumns(uri, dataProjection);
    }

    /* Get the real path from the URI */
    private static String resolvePathFromColumns(Uri uri, String[] cols) throws Exception {
        String queryPath = null;
        String[] queryArgs = null;
        String result = null;
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
            result = uri.getPath();
        } else if (scheme.equals("content")) {
            // the id follows the ':' in the last path segment
            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            // Document ids take the form "type:id" in the last segment, so "image:42" queries
            // _ID=42. A segment without ':' queries the Uri with no selection.
            String[] parts = uri.getLastPathSegment().split(":");

            if (parts.length < 2) {
                queryPath = null;
            } else {
                queryPath = BaseColumns._ID + "=?";
                queryArgs = new String[] {parts[1]};
            }
            if (queryPath != null) {
                logInfo("ID for content: ", BaseColumns._ID, "=", queryArgs[0]);
            }

            Cursor cursor = resolver.query(uri, cols, queryPath, queryArgs, null);

            String[] found = null;
            if (cursor != null && cursor.moveToFirst()) {
                found = new String[cols.length];
                for (int x = 0; x < cols.length; ++x) {
                    // A provider may leave out columns it does not know, such as another app's _data.
                    int column = cursor.getColumnIndex(cols[x]);
                    found[x] = column < 0 ? null : cursor.getString(column);
                }
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                logError("Cursor failed to resolve for ", uri);
            }

            if (found == null) {
                logError("failed to resolve ", uri);
                return result;
            }

            // Columns are tried in the given order, so with projectionAll the file path wins over
            // TITLE, and TITLE over DISPLAY_NAME.
            for (int x = 0; x < cols.length; ++x) {
                if (found[x] != null) {
                    result = found[x];
                    break;
                }
            }
            if (result == null) {
                logInfo("No alternative path was found for: ", uri);
                return uri.toString();
            }
            logInfo(uri, " resolved to: ", result);

        } else {
            logInfo("Unknown Uri scheme ", uri);
            return result;
        }

        // Decoded twice as a Uri and once as a URL, so a doubly escaped "%2520" ends as a space.
        // A '+' stays as it is. File Uris pass through the same decoding.
        result = Uri.decode(result);
        result = Uri.decode(result);
        result = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8");
        logInfo("to ", result);
        // A resolved content path inside this app's data directory is not handed back, checked as
        // decoded. The content Uri string is returned instead, just as when no column held a value.
        if (scheme.equals("content") && isInsideDir(UnityPlayer.currentActivity.getApplicationInfo().dataDir, result)) {
            logWarning("Content path not accessible for: ", uri);
            return uri.toString();
        }

        return result;
    }

    public static Bitmap downscaleImage(Uri src, ImagePickerData data) throws Exception {
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();

        // Image Bounds checking
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        InputStream checkStream = resolver.openInputStream(src);
        BitmapFactory.decodeStream(checkStream, null, bfOptions);
        checkStream.close();

        // Zero or negative bounds mean the stream could not be read as a bitmap. Returning null
        // tells cacheImage it is not an image.
        if (bfOptions.outHeight <= 0 || bfOptions.outWidth <= 0) {
            return null;
        }
        // The bounds pass consumed the first stream, so the pixels are decoded from a fresh one.
        checkStream = resolver.openInputStream(src);
        notifyVerbose(data,
                "Source ", bfOptions.outMimeType,
                " h:", bfOptions.outHeight, " w:", bfOptions.outWidth);

        bfOptions.inSampleSize = 1;

        // Doubles the sample size until both decoded sides fit. For example, 4000x3000 into
        // 1024x1024 goes 1, 2, 4, giving 1000x750.
        while (bfOptions.outHeight / bfOptions.inSampleSize > data.maxH
         || bfOptions.outWidth / bfOptions.inSampleSize > data.maxW) {
            bfOptions.inSampleSize <<= 1;
        }
        bfOptions.inPurgeable = true;
        bfOptions.inInputShareable = true;
        bfOptions.inJustDecodeBounds = false;
        boolean exactScale = false;
        Bitmap result;

        if (bfOptions.inSampleSize == 1) {
            exactScale = true;
            notifyVerbose(data, "Image is below requested size, no scaling required");
        } else if (!data.bestFit) {
            exactScale = true;
            notifyVerbose(data, "Scale down 1 : ", bfOptions.inSampleSize);
        } else if (data.maxH == bfOptions.outHeight / bfOptions.inSampleSize
            && data.maxW == bfOptions.outWidth / bfOptions.inSampleSize) {
            exactScale = true;
            notifyVerbose(data, "Scale matches perfectly");
        }

        // Only scale if do not fit within
        if (exactScale) {
            result = BitmapFactory.decodeStream(checkStream, null, bfOptions);
            checkStream.close();
            return result;
        } else {
            // Best fit decodes one step larger than needed and then scales exactly. In the
            // example, sample 2 gives 2000x1500, which is then scaled to 1024x768.
            bfOptions.inSampleSize >>= 1;
        }

        notifyVerbose(data, "Best fit 1 : ", bfOptions.inSampleSize,
                " h:", bfOptions.outHeight / bfOptions.inSampleSize,
                " w:", bfOptions.outWidth / bfOptions.inSampleSize);

        result = BitmapFactory.decodeStream(checkStream, null, bfOptions);
        checkStream.close();

        // Uses the decoded bitmap's actual size, which can differ from outWidth and outHeight
        // divided by the sample size.
        ImageSize oldSize= new ImageSize(result.getWidth(), result.getHeight());
        ImageSize boundSize= new ImageSize(data.maxW, data.maxH);

        // Any best fit will be adjusted here
        ImageSize newSize= new ImageSize (oldSize.width, oldSize.height);

        // Width is clamped first, then height, each keeping the aspect ratio with integer
        // division. For 2000x1500 in a 1024x1024 bound, width becomes 1024 and height
        // 1024*1500/2000 = 768, which already fits, so the height step does nothing.
        if (oldSize.width > boundSize.width) {
            newSize.width = boundSize.width;
            newSize.height = (newSize.width * oldSize.height) / oldSize.width;
        }

        if (newSize.height > boundSize.height) {
            newSize.height = boundSize.height;
            newSize.width = (newSize.height * oldSize.width) / oldSize.height;
        }

        notifyVerbose(data, "Best fit 2 : h:",
                newSize.height,
                " w: ", newSize.width);

        // createScaledBitmap can return the same object, so the source is recycled only when a new
        // bitmap was made.
        Bitmap temp = Bitmap.createScaledBitmap(result, newSize.width, newSize.height, true);
        if (result != temp) {
            result.recycle();
        }
        result= temp;
        return result;
    }

    /**
     * Load a bitmap into a resize area and then cache to local storage to allow
     * for an easy uri to be generated so unity's www request may load it, these
     * remain in the cache area until deleted.
     *
     * @param data settings for the file name, scaling and compression
     * @param imagePath Uri of the image to load
     *
     * @return absolute file path if saved successfully or null otherwise
     */
    private static String cacheImage(ImagePickerData data, Uri imagePath) throws Exception {
        try {
            Bitmap bitmap;
            String fileName;

            notifyVerbose(data, "Caching: ", imagePath);

            if (data.fileName != null) {
                fileName = data.fileName;
                notifyVerbose(data, "to : ", data.fileName);
            } else {
                // Without a configured name, the source's own name is used: the first non-null of
                // path, title and display name, cut after the last '/'.
                fileName = resolvePathFromColumns(imagePath, ImagePicker.projectionAll);
                if (fileName != null) {
                    int last = fileName.lastIndexOf('/');
                    fileName = fileName.substring (last+1);
                }
            }
            bitmap = downscaleImage(imagePath, data);
            if (bitmap != null) {
                ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                Matrix matrix = null;
                // The MediaStore orientation column is preferred. EXIF is used only when the query
                // gives no row or the value is -1.
                Cursor cur = resolver.query(imagePath, orientationColumn, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    // A provider without the column counts as giving -1.
                    int column = cur.getColumnIndex(orientationColumn[0]);
                    int orientation = column < 0 ? -1 : cur.getInt(column);
                    cur.close();
                    if (orientation != -1) {
                        matrix = new Matrix();
                        matrix.postRotate(orientation);
                        notifyVerbose(data, "Content rotation =", orientation);
                        // creates a new rotated copy of the result
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        if (bitmap != rotated) {
                            bitmap.recycle();
                        }
                        bitmap = rotated;
                        return savePicture(data, fileName, bitmap);
                    }
                } else if (cur != null) {
                    cur.close();
                }

                // EXIF is read from the file of a file Uri, and from the stream of any other Uri
                // where Android can (from 7 on).
                ExifInterface exif;
                if ("file".equals(imagePath.getScheme()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    exif = new ExifInterface(imagePath.getPath());
                } else {
                    InputStream exifStream = resolver.openInputStream(imagePath);
                    exif = new ExifInterface(exifStream);
                    exifStream.close();
                }
                int exifRotation= exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
                notifyVerbose(data, "Exif rotation =", exifRotation);
                matrix = new Matrix();
                switch (exifRotation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                        notifyVerbose(data, "no rotation");
                        return savePicture(data, fileName, bitmap);
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        notifyVerbose(data, "FLIP HORIZONTAL");
                        matrix.postScale(-1,1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        notifyVerbose(data, "FLIP VERTICAL");
                        matrix.postScale(1,-1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        notifyVerbose(data, "TRANSPOSE");
                        // Transpose is a 90 degree turn followed by a horizontal flip. Transverse
                        // below uses 270 degrees the same way.
                        matrix.postRotate(90);
                        matrix.postScale(-1,1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        notifyVerbose(data, "ROTATE 90");
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        notifyVerbose(data, "TRANSVERSE");
                        matrix.postRotate(270);
                        matrix.postScale(-1,1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        notifyVerbose(data, "ROTATE 180");
                        // Scaling by -1 on both axes equals a 180 degree rotation.
                        matrix.postScale(-1,-1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        notifyVerbose(data, "ROTATE 270");
                        matrix.postRotate(270);
                        break;
                    default:
                        notifyWarning(data, "Unknown rotation");
                        return savePicture(data, fileName, bitmap);
                }
                // only transformed images make it here so save
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (transformed != bitmap) {
                    bitmap.recycle();
                }
                return savePicture(data, fileName, transformed);
            }
            // Reached only when decoding gave no bitmap. Non-image types return the resolved
            // source path, while image types fall through to null.
            if (!data.type.startsWith("image/")) {
                notifyVerbose(data, "Returning raw filepath as it is not a valid image");
                return resolvePath(imagePath);
            }
        } catch (Exception e) {
            notifyError(data, "Error Processing: ", e.getMessage());
            if (debug > 0) {
                e.printStackTrace();
            }
        }
        notifyWarning(data, "Caching: ", imagePath, " : Failed, not an image?");

        return null;
    }

    private static String addExtension(int quality, String fileName) {
        String temp = fileName.toLowerCase();
        if (quality < 0) {
            //File is PNG so adapt the filename to maintain integrity
            if (!temp.endsWith(".png")) {
                fileName += ".png";
            }
        } else {
            //File is JPEG so adapt the filename to maintain integrity
            if (!temp.endsWith(".jpg") && !temp.endsWith(".jpeg")) {
                fileName += ".jpg";
            }
        }
        return fileName;
    }

    private static String savePicture (ImagePickerData data, String fileName, Bitmap bitmap) {
        String result = null;

        // The extension follows compression. A negative value saves PNG and ensures ".png";
        // otherwise the file is JPEG and gets ".jpg" unless it already ends in ".jpg" or ".jpeg".
        fileName = addExtension(data.compression, fileName);
        File dir = getOrCreateDir(data.fileSubDir);

        File imageFile = new File (dir, fileName);
        String path = imageFile.getPath();
        notifyVerbose(data, "Caching to: ", path);
        if (bitmap != null) {
            try {
                FileOutputStream fos = new FileOutputStream(imageFile);
                if (data.compression >= 0) {
                    bitmap.compress (Bitmap.CompressFormat.JPEG, data.compression, fos);
                } else {
                    // PNG is lossless, so the quality argument is ignored.
                    bitmap.compress (Bitmap.CompressFormat.PNG, 0, fos);
                }

                fos.close();

                result= path;
            } catch (Exception e) {
                notifyError(data,"Error occurred while saving image");
                if (debug > 0) {
                    e.printStackTrace();
                }
            }
        } else {
            notifyWarning(data, "savePicture image parsing error");
        }
        return result;
    }

    public static String addImageToGallery(final String filePath, final String title, final String description) {
        String result = null;
        try {
            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            ContentValues values = new ContentValues (3);
            values.put (MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put (MediaStore.Images.Media.DATA, filePath);
            Uri sUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            logInfo("Added to Gallery: ", filePath);
            // Returns the path of the new MediaStore entry, or null when the insert fails.
            result = sUri.getPath ();
        } catch (Exception e) {
            logError("Could not add ", filePath, " to the Gallery: ", e.getMessage());
            if (debug > 0) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Convenience function for sending a message to Unity
     *
     * @param data holds the game object that receives the message
     * @param callback_method is the method which should receive the message
     * @param filepath is the message to send
     */
    private static void callUnity(ImagePickerData data, String callback_method, String filepath) {
        if (data != null) {
            notifyVerbose(data, "Call Unity ", data.gameobj, ".", callback_method, ": ", filepath);
            sendUnityMessage(data.gameobj, callback_method, filepath);
        }
    }

    private static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    private static void sendUnityMessage (String obj_name, String method, String message) {
        if (isNotEmpty(obj_name)&& isNotEmpty(method)) {
            // UnitySendMessage gets an empty string in place of null.
            if (message == null) {
                message = "";
            }
            UnityPlayer.UnitySendMessage (obj_name, method, message);
        } else {
            // Without a target object and method, the message is only logged.
            logInfo(message);
        }
    }

    /**
     * Creation of the result string is costly so ensure this is only called when required for it
     */
    private static String buildMessage(Object... data) {
        StringBuilder result = new StringBuilder();
        for (Object line : data) {
            // Null parts appear as " NULL " so every argument stays visible.
            if (line == null) {
                result.append (" NULL ");
            } else {
                result.append(line.toString());
            }
        }
        return result.toString();
    }

    private static void notifyError(ImagePickerData data, Object... message) {
        if (data!=null && isNotEmpty(data.callbackError)) {
            sendUnityMessage(data.gameobj, data.callbackError, buildMessage(message));
        }
        logError(message);
    }

    /**
     * Log levels: errors appear from debug 1, warnings from 2 and info from 3.
     */
    private static void logError(Object... message) {
        if (debug > 0) {
            Log.e(TAG, buildMessage(message));
        }
    }

    private static void notifyWarning(ImagePickerData data, Object... message) {
        if (data!=null && isNotEmpty(data.callbackWarning)) {
            sendUnityMessage(data.gameobj, data.callbackWarning, buildMessage(message));
        }
        logWarning(message);
    }

    private static void logWarning(Object... message) {
        if (debug > 1) {
            Log.w(TAG, buildMessage(message));
        }
    }

    /**
     * Verbose messages go to Unity when a verbose callback is set, and only to the log otherwise.
     * Errors and warnings go to both.
     */
    private static void notifyVerbose(ImagePickerData data, Object... message) {
        if (data!=null && isNotEmpty(data.callbackVerbose)) {
            sendUnityMessage(data.gameobj, data.callbackVerbose, buildMessage(message));
        } else {
            logInfo(message);
        }
    }

    private static void logInfo(Object... message) {
        if (debug > 2) {
            Log.i(TAG, buildMessage(message));
        }
    }
}
