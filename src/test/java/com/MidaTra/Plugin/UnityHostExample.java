package com.MidaTra.Plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: Unity's part and the other apps' part around the plug-in, under Robolectric.
 * mvn -q test -Dtest=UnityHostExample -Dimages=a.png,b.jpg
 * What Unity would receive is printed by the UnityPlayer stand-in. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ArrayList<Uri> images = new ArrayList<Uri>();
        for (String path : System.getProperty("images", "").split(",")) {
            images.add(Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        // The device: its media provider, and the activity Unity runs in
        Robolectric.setupContentProvider(mediastore.MediaProvider.class, MediaStore.AUTHORITY);
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        // Unity script: pick an image with the document picker
        ImagePickerData data = new ImagePickerData();
        data.gameobj = "Gallery";
        data.callback = "OnImage";
        data.callbackWarning = "OnWarning";
        data.callbackError = "OnError";
        data.useDefault = true;
        ImagePicker.selectImage(data);

        // Android starts ImagePicker, which opens the picker app; the picker answers the first image
        ActivityController<ImagePicker> picker =
                Robolectric.buildActivity(ImagePicker.class, shadowOf(unity).getNextStartedActivity()).setup();
        Intent request = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        shadowOf(picker.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(images.get(0)));
        picker.destroy();

        // Another app shares all the images; Android resolves the share through the manifest
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        ResolveInfo target = unity.getPackageManager().resolveActivity(share, 0);
        share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), share)
                .setup().destroy();

        // Unity script: process what was shared, then open a known file
        System.out.println("getReceivedCount() = " + ImagePicker.getReceivedCount());
        data.fileName = "shared";
        ImagePicker.receiveAllFiles(data);
        data.fileName = null;
        ImagePicker.openFile(data, images.get(images.size() - 1).getPath());
    }
}
