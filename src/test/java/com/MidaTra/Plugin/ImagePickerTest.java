package com.MidaTra.Plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives ImagePicker as a Unity game and the other apps (picker, camera, sharing app) would.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * Holds the source images made by image(), a fresh folder for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity unity;
    private final List<String> messages = UnityPlayer.messages;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(mediastore.MediaProvider.class, MediaStore.AUTHORITY);
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        messages.clear();
        // Static state survives from one test to the next in the same process, so earlier shares
        // or a raised log level would leak into this test without these resets.
        ImagePicker.receivedFiles = null;
        ImagePicker.debug = 0;
    }

    // --- picking

    @Test
    public void documentPickerAnswerIsCachedScaledToTheCallback() throws Exception {
        // With the default 1024x1024 bound and bestFit off, a 3000x2000 source comes back at
        // 750x500, a quarter of each side; bestFitScalesToTheExactBound shows 1024x682 for the
        // same size with bestFit on.
        File big = image("big.png", 3000, 2000);
        ImagePickerData data = data();
        // useDefault asks the system document picker directly instead of a chooser.
        data.useDefault = true;
        ActivityController<ImagePicker> picker = start(data);
        Intent request = request(picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());

        answer(picker, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals(1, messages.size());
        String cached = path(messages.get(0), "Game.OnPicked(");
        // fileName is null and compression 90 saves JPEG, so the copy takes the source name plus
        // ".jpg" in getFileDir().
        assertEquals(new File(ImagePicker.getFileDir(), "big.png.jpg").getPath(), cached);
        assertSize(cached, 750, 500);
    }

    @Test
    public void chooserCarriesTitleAndCameraAppsAndItsAnswerIsCached() throws Exception {
        // A fake camera app, so the package manager has an ACTION_IMAGE_CAPTURE activity to offer.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(unity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ImagePickerData data = data();
        data.showCamera = true;
        data.dialog = "Pick one";
        ActivityController<ImagePicker> picker = start(data);
        Intent request = request(picker);
        // Without useDefault, showCamera gives a chooser titled by dialog, whose initial intent
        // names the camera activity and carries the output Uri for the photo.
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        assertEquals("Pick one", request.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent cameraIntent = (Intent) request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.camera.Capture", cameraIntent.getComponent().getClassName());
        assertNotNull(cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The answer comes from the gallery side of the chooser; 200x100 already fits the bound,
        // so the copy keeps its size.
        answer(picker, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("gallery.png", 200, 100))));
        assertSize(path(messages.get(0), "Game.OnPicked("), 200, 100);
    }

    @Test
    public void cameraPhotoIsCachedOrMissingCameraIsReported() throws Exception {
        // A game of today targets Android 14, for which Android no longer turns a file Uri into a content Uri.
        unity.getApplicationInfo().targetSdkVersion = 34;
        PackageManager packageManager = unity.getPackageManager();
        // With the camera feature present, useDefault plus showCamera sends the request straight
        // to the camera.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ImagePickerData data = data();
        data.useDefault = true;
        data.showCamera = true;
        data.fileSubDir = "pics/";
        ActivityController<ImagePicker> picker = start(data);
        Intent request = request(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());

        // The camera app writes its photo through the Uri it was given and returns no Intent.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The camera app writes through the Uri, so the request must grant it write permission.
        assertTrue((request.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        OutputStream out = unity.getContentResolver().openOutputStream(output);
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        answer(picker, request, Activity.RESULT_OK, null);
        // Exactly one photo file is stored under getExternalDir() in the "pics" sub directory set
        // by fileSubDir.
        File[] photos = new File(ImagePicker.getExternalDir(), "pics").listFiles();
        assertEquals(1, photos.length);
        // The warning is sent before the result; the cached copy lives under getFileDir() with the
        // same sub directory and the photo's own file name.
        assertEquals(Arrays.asList("Game.OnWarning(no information from camera, using failsafe)",
                "Game.OnPicked(" + ImagePicker.getFileDir() + "/pics/" + photos[0].getName() + ")"), messages);
        // 640x480 is within the 1024 bound, so the cached copy is not scaled.
        assertSize(path(messages.get(1), "Game.OnPicked("), 640, 480);

        messages.clear();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // With no camera feature there is no request to answer; starting and destroying the
        // activity is enough for the error and then an empty path to reach the main callback.
        start(data).destroy();
        assertEquals(Arrays.asList("Game.OnError(This device has no camera!)", "Game.OnPicked()"), messages);
    }

    @Test
    public void fileThatIsNotAnImageOnlyHasItsPathResolved() throws Exception {
        // An empty file is enough, since only its path is resolved and nothing decodes it.
        File pdf = folder.newFile("report.pdf");
        ImagePickerData data = data();
        data.useDefault = true;
        data.type = "application/pdf";
        ActivityController<ImagePicker> picker = start(data);
        Intent request = request(picker);
        assertEquals("application/pdf", request.getType());

        answer(picker, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The callback gets the source file's own path and no cached copy is written.
        assertEquals(Collections.singletonList("Game.OnPicked(" + pdf.getPath() + ")"), messages);
    }

    @Test
    public void multipleSelectionGivesOneCallbackPerItem() throws Exception {
        ImagePickerData data = data();
        data.useDefault = true;
        data.selectMultiple = true;
        ActivityController<ImagePicker> picker = start(data);
        Intent request = request(picker);
        // selectMultiple asks the picker to allow several items.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The picker returns both items in ClipData and no single data Uri; each item gets its own
        // callback, in clip order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(image("one.png", 10, 10)));
        clip.addItem(new ClipData.Item(Uri.fromFile(image("two.png", 20, 10))));
        Intent result = new Intent();
        result.setClipData(clip);
        answer(picker, request, Activity.RESULT_OK, result);
        String dir = ImagePicker.getFileDir();
        assertEquals(Arrays.asList("Game.OnPicked(" + dir + "/one.png.jpg)", "Game.OnPicked(" + dir + "/two.png.jpg)"),
                messages);

        // With a file name, later items are numbered as received files are.
        messages.clear();
        // fileName "pair" names the first copy pair.jpg and the second pair2.jpg.
        data.fileName = "pair";
        picker = start(data);
        answer(picker, request(picker), Activity.RESULT_OK, result);
        assertEquals(Arrays.asList("Game.OnPicked(" + dir + "/pair.jpg)", "Game.OnPicked(" + dir + "/pair2.jpg)"), messages);
        // The second item was the 20x10 image, so the numbered name follows clip order.
        assertSize(dir + "/pair2.jpg", 20, 10);
    }

    @Test
    public void cancelGoesToCancelCallbackOrEndsWithAnEmptyPath() {
        ImagePickerData data = data();
        data.useDefault = true;
        data.callbackCancel = "OnCancel";
        ActivityController<ImagePicker> picker = start(data);
        answer(picker, request(picker), Activity.RESULT_CANCELED, null);
        // The cancel callback gets 4001 as its argument, and the main callback is not called.
        assertEquals(Collections.singletonList("Game.OnCancel(4001)"), messages);

        messages.clear();
        data.callbackCancel = null;
        picker = start(data);
        answer(picker, request(picker), Activity.RESULT_CANCELED, null);
        // Without a cancel callback, a cancel ends with the main callback and an empty path.
        assertEquals(Collections.singletonList("Game.OnPicked()"), messages);
    }

    // --- shared files

    @Test
    public void sharesReachImagePickerWhichKeepsOthersFilesAndBringsTheGameBack() throws Exception {
        // A path inside the app's own data directory; the file is never created, since the share
        // filters it out by its location.
        File own = new File(unity.getApplicationInfo().dataDir, "own.png");
        Uri first = Uri.fromFile(image("first.png", 10, 10));
        Uri second = Uri.fromFile(image("second.png", 10, 10));
        // A single share reaches ImagePicker, which starts the Unity activity and finishes itself.
        ImagePicker picker = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, first));
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());

        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(Uri.fromFile(own), second))));
        // Shares add to receivedFiles across calls: the first share's Uri stays, the app's own
        // file is dropped and the other is appended.
        assertEquals(Arrays.asList(first, second), ImagePicker.receivedFiles);
        // A share only queues its files; nothing is sent to Unity until the game asks for them.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void receivedListIsCountedResolvedAndTrimmed() throws Exception {
        File first = image("first.png", 10, 10);
        String entry = ImagePicker.addImageToGallery(image("gallery.png", 10, 10).getPath(), "gallery", "");
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(Uri.fromFile(first), Uri.parse("content://media" + entry)))));
        assertEquals(2, ImagePicker.getReceivedCount());
        assertEquals(first.getPath(), ImagePicker.getReceivedPath(0));
        // A content Uri resolves through the media row's _data column to the file it names.
        assertEquals(new File(folder.getRoot(), "gallery.png").getPath(), ImagePicker.getReceivedPath(1));
        // An index past the end gives null instead of throwing.
        assertNull(ImagePicker.getReceivedPath(2));

        // With two entries, removing the first leaves only the content Uri.
        ImagePicker.removeReceivedEntry(0, 1);
        assertEquals(1, ImagePicker.getReceivedCount());
        assertEquals(Uri.parse("content://media" + entry), ImagePicker.receivedFiles.get(0));
    }

    @Test
    public void receivedFilesAreNumberedFromTheNameAndRemoved() throws Exception {
        // receivedFiles is set directly, as the share path would leave it, so each call below
        // starts from a known list.
        ImagePicker.receivedFiles = new ArrayList<Uri>();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            ImagePicker.receivedFiles.add(Uri.fromFile(image(name, 10, 10)));
        }
        ImagePickerData data = data();
        data.fileName = "photo";
        // Index 2 with fileName "photo" gives photo3.jpg, the index plus one, and the message
        // starts with the index and '|'.
        ImagePicker.receiveFile(data, 2);
        data.removeReceived = true;
        // A name passed to the call overrides fileName; removeReceived drops the entry, so three
        // entries become two.
        ImagePicker.receiveFile(data, "single", 0);
        assertEquals(2, ImagePicker.getReceivedCount());
        data.fileName = "photo";
        // The remaining two entries become photo.jpg and photo2.jpg as indices 0 and 1, and
        // removeReceived leaves the list null.
        ImagePicker.receiveAllFiles(data);
        assertNull(ImagePicker.receivedFiles);
        // A second call finds no list and sends nothing, which is why only four messages follow.
        ImagePicker.receiveAllFiles(data);

        String dir = ImagePicker.getFileDir();
        assertEquals(Arrays.asList("Game.OnPicked(2|" + dir + "/photo3.jpg)", "Game.OnPicked(0|" + dir + "/single.jpg)",
                "Game.OnPicked(0|" + dir + "/photo.jpg)", "Game.OnPicked(1|" + dir + "/photo2.jpg)"), messages);
        // receiveAllFiles leaves the caller's fileName as it was after numbering the copies.
        assertEquals("photo", data.fileName);
    }

    // --- known files, the gallery and directories

    @Test
    public void openFileCachesAPathOrWarnsOfAMissingFile() throws Exception {
        ImagePickerData data = data();
        // An existing path is cached like a picked file; a missing one only warns and sends no
        // result.
        ImagePicker.openFile(data, image("known.png", 10, 10).getPath());
        ImagePicker.openFile(data, "/missing.png");
        assertEquals(Arrays.asList("Game.OnPicked(" + ImagePicker.getFileDir() + "/known.png.jpg)",
                "Game.OnWarning(File does not exist: /missing.png)"), messages);
    }

    @Test
    public void openFileCachesAContentUriUnderItsSourceName() throws Exception {
        // A gallery item is cached under the name of the file its row points to, shot.png plus
        // ".jpg", at its own 300x200 size.
        String entry = ImagePicker.addImageToGallery(image("shot.png", 300, 200).getPath(), "shot", "");
        ImagePicker.openFile(data(), "content://media" + entry);
        String cached = path(messages.get(0), "Game.OnPicked(");
        assertEquals(ImagePicker.getFileDir() + "/shot.png.jpg", cached);
        assertSize(cached, 300, 200);
    }

    @Test
    public void addImageToGalleryInsertsAnEntryForTheFile() throws Exception {
        File file = image("holiday.png", 10, 10);
        // The returned entry is a row holding the file's path in DATA and the title given.
        String entry = ImagePicker.addImageToGallery(file.getPath(), "Holiday", "At the sea");
        assertTrue(entry, entry.startsWith("/external/images/media/"));
        Cursor row = unity.getContentResolver().query(Uri.parse("content://media" + entry),
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(file.getPath(), row.getString(0));
        assertEquals("Holiday", row.getString(1));
        row.close();
    }

    @Test
    public void directoriesArePublicPicturesAndPrivate() {
        // getExternalDir() is the public Pictures directory; getFileDir() is the app's private
        // getDir("", 0) directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                ImagePicker.getExternalDir());
        assertEquals(unity.getDir("", 0).getPath(), ImagePicker.getFileDir());
    }

    // --- scaling, orientation and format

    @Test
    public void bestFitScalesToTheExactBound() throws Exception {
        ImagePickerData data = data();
        data.bestFit = true;
        ImagePicker.openFile(data, image("wide.png", 3000, 2000).getPath());
        // bestFit scales to the exact bound: 3000x2000 times 1024/3000 gives 1024x682.67, kept as
        // 1024x682.
        assertSize(path(messages.get(0), "Game.OnPicked("), 1024, 682);
    }

    @Test
    public void exifAndMediaStoreOrientationTurnTheCopy() throws Exception {
        File photo = folder.newFile("exif.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(photo.getPath());
        // An EXIF rotation of 90 degrees turns the 400x200 JPEG into a 200x400 copy.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ImagePicker.openFile(data(), photo.getPath());
        assertSize(path(messages.get(0), "Game.OnPicked("), 200, 400);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, image("turned.png", 400, 200).getPath());
        // A PNG has no EXIF here, so the turn to 200x400 comes from the media row's orientation
        // column.
        values.put(MediaStore.Images.Media.ORIENTATION, 90);
        Uri row = unity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ImagePicker.openFile(data(), row.toString());
        assertSize(path(messages.get(1), "Game.OnPicked("), 200, 400);

        // Another app's provider has neither a path nor an orientation column: the copy is named
        // after the file and turned by the EXIF that its stream holds.
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.files");
        // The Uri path is the file's path, which OtherAppFiles opens directly.
        ImagePicker.openFile(data(), "content://other.files" + photo.getPath());
        // The display name exif.jpg already ends in ".jpg", and the copy keeps it without adding a
        // second one.
        assertEquals("Game.OnPicked(" + ImagePicker.getFileDir() + "/exif.jpg)", messages.get(2));
        assertSize(path(messages.get(2), "Game.OnPicked("), 200, 400);
    }

    @Test
    public void negativeCompressionSavesAPng() throws Exception {
        ImagePickerData data = data();
        // A negative compression saves PNG, and the name "lossless", which has no extension, gets
        // ".png".
        data.compression = -1;
        ImagePicker.openFile(data, image("lossless", 10, 10).getPath());
        String cached = path(messages.get(0), "Game.OnPicked(");
        assertTrue(cached, cached.endsWith("/lossless.png"));
        byte[] signature = new byte[4];
        FileInputStream in = new FileInputStream(cached);
        in.read(signature);
        in.close();
        // The first four bytes of a PNG file are 0x89 followed by "PNG", read as single bytes with
        // ISO-8859-1.
        assertEquals("\u0089PNG", new String(signature, "ISO-8859-1"));
    }

    // --- messages and logging

    @Test
    public void messagesReachUnityAndTheLogByLevel() throws Exception {
        // At debug 1 a lookup on a null list logs nothing; at debug 2 the same call logs one
        // warning.
        ImagePicker.debug = 1;
        ImagePicker.getReceivedPath(0);
        assertTrue(ShadowLog.getLogsForTag(ImagePicker.TAG).isEmpty());
        ImagePicker.debug = 2;
        ImagePicker.getReceivedPath(0);
        assertEquals(1, ShadowLog.getLogsForTag(ImagePicker.TAG).size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag(ImagePicker.TAG).get(0).type);

        // At debug 3 with a verbose callback, "Caching: " and the source Uri go to Unity, and
        // several lines go to the log.
        ImagePicker.debug = 3;
        ImagePickerData data = data();
        data.callbackVerbose = "OnVerbose";
        File file = image("told.png", 10, 10);
        ImagePicker.openFile(data, file.getPath());
        assertTrue(messages.toString(), messages.contains("Game.OnVerbose(Caching: " + Uri.fromFile(file) + ")"));
        assertTrue(ShadowLog.getLogsForTag(ImagePicker.TAG).size() > 1);
    }

    // --- helpers

    /** Another app's file provider: it serves a file by its path and knows no column but the name. */
    public static class OtherAppFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name column is served, and only when asked; any other projection
            // gets a row with no columns, so neither a path nor an orientation can be found.
            boolean named = Arrays.asList(projection).contains(OpenableColumns.DISPLAY_NAME);
            MatrixCursor cursor = new MatrixCursor(named ? new String[] {OpenableColumns.DISPLAY_NAME} : new String[0]);
            // The display name is the Uri's last path segment, the file name.
            cursor.addRow(named ? new Object[] {uri.getLastPathSegment()} : new Object[0]);
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are served read-only, straight from the Uri path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * A game object with main, warning and error callbacks; no cancel or verbose callback, so
     * tests set those where the case needs them.
     */
    private ImagePickerData data() {
        ImagePickerData data = new ImagePickerData();
        data.gameobj = "Game";
        data.callback = "OnPicked";
        data.callbackWarning = "OnWarning";
        data.callbackError = "OnError";
        return data;
    }

    private File image(String name, int width, int height) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument 0 does not affect the pixels.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        return file;
    }

    /** Unity's call, and Android starting the ImagePicker activity that it asks for. */
    private ActivityController<ImagePicker> start(ImagePickerData data) {
        // selectImage starts an activity from the Unity activity, and that started intent, with
        // the settings as extras, builds ImagePicker.
        ImagePicker.selectImage(data);
        return Robolectric.buildActivity(ImagePicker.class, shadowOf(unity).getNextStartedActivity()).setup();
    }

    private static Intent request(ActivityController<ImagePicker> picker) {
        // The intent ImagePicker started for a result, which the answering app receives.
        return shadowOf(picker.get()).getNextStartedActivityForResult().intent;
    }

    /** The other app answers the request, and Android then destroys the finished ImagePicker. */
    private static void answer(ActivityController<ImagePicker> picker, Intent request, int resultCode, Intent result) {
        shadowOf(picker.get()).receiveResult(request, resultCode, result);
        // ImagePicker must finish after the result; destroy() then runs as Android would once it
        // has finished.
        assertTrue(picker.get().isFinishing());
        picker.destroy();
    }

    /** Another app's share, resolved through the manifest's filters. */
    private ImagePicker share(Intent intent) {
        // Resolving through the package manager checks that the manifest's filters send this share
        // to ImagePicker.
        ResolveInfo target = unity.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ImagePicker.class.getName(), target.activityInfo.name);
        // The explicit class turns the resolved share into an intent Robolectric can start.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return Robolectric.buildActivity(ImagePicker.class, intent).setup().destroy().get();
    }

    private static String path(String message, String prefix) {
        // The message must have the form prefix + path + ")", and the path between them is
        // returned.
        assertTrue(message, message.startsWith(prefix) && message.endsWith(")"));
        return message.substring(prefix.length(), message.length() - 1);
    }

    private static void assertSize(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Comparing "WxH" strings shows both dimensions when a size check fails.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
