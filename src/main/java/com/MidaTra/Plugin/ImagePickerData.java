package com.MidaTra.Plugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * <h1>ImagePickerData</h1>
 *
 * Settings container that Unity3D creates and fills field by field before calling
 * ImagePicker. The settings travel to the ImagePicker activity as intent extras
 * named after the fields.
 */
public class ImagePickerData {

    //! Unity game object and its methods that receive the results and messages
    public String gameobj = null;
    public String callback = null;
    public String callbackError = null;
    public String callbackWarning = null;
    public String callbackVerbose = null;
    public String callbackCancel = null;

    //! Name of the cached copy, null uses the source's own name
    public String fileName = null;
    //! Sub directory, ending in '/', for the cached copies and the camera file
    public String fileSubDir = "";
    //! MIME type to pick, anything not "image..." only resolves the path
    public String type = "image/*";
    //! Title of the chooser
    public String dialog = "Select a picture";

    //! Bound of the cached copy
    public int maxW = 1024;
    public int maxH = 1024;
    //! JPEG quality, a negative value saves PNG
    public int compression = 90;
    //! Request mode, 0 chooses it from type and bestFit
    public int mode = 0;

    public boolean bestFit = false;
    public boolean useDefault = false;
    public boolean showCamera = false;
    public boolean selectMultiple = false;
    public boolean removeReceived = false;

    /**
     * Puts back a usable value where the one set cannot be used.
     */
    public void validate() {
        if (fileSubDir == null) {
            fileSubDir = "";
        }
        if (type == null) {
            type = "image/*";
        }
        if (maxW <= 0) {
            maxW = 1024;
        }
        if (maxH <= 0) {
            maxH = 1024;
        }
        if (compression > 100) {
            compression = 100;
        }
    }

    /**
     * Writes every setting as an extra under its field name, and type as the MIME type.
     */
    public void toExtras(Intent intent) {
        intent.putExtra("gameobj", gameobj);
        intent.putExtra("callback", callback);
        intent.putExtra("callbackError", callbackError);
        intent.putExtra("callbackWarning", callbackWarning);
        intent.putExtra("callbackVerbose", callbackVerbose);
        intent.putExtra("callbackCancel", callbackCancel);
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileSubDir", fileSubDir);
        intent.putExtra("type", type);
        intent.putExtra("dialog", dialog);
        intent.putExtra("maxW", maxW);
        intent.putExtra("maxH", maxH);
        intent.putExtra("compression", compression);
        intent.putExtra("mode", mode);
        intent.putExtra("bestFit", bestFit);
        intent.putExtra("useDefault", useDefault);
        intent.putExtra("showCamera", showCamera);
        intent.putExtra("selectMultiple", selectMultiple);
        intent.putExtra("removeReceived", removeReceived);
        intent.setType(type);
    }

    /**
     * Reads the settings back, keeping the current value of each that the intent lacks.
     */
    public void fromExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        gameobj = extras.getString("gameobj", gameobj);
        callback = extras.getString("callback", callback);
        callbackError = extras.getString("callbackError", callbackError);
        callbackWarning = extras.getString("callbackWarning", callbackWarning);
        callbackVerbose = extras.getString("callbackVerbose", callbackVerbose);
        callbackCancel = extras.getString("callbackCancel", callbackCancel);
        fileName = extras.getString("fileName", fileName);
        fileSubDir = extras.getString("fileSubDir", fileSubDir);
        type = extras.getString("type", type);
        dialog = extras.getString("dialog", dialog);
        maxW = extras.getInt("maxW", maxW);
        maxH = extras.getInt("maxH", maxH);
        compression = extras.getInt("compression", compression);
        mode = extras.getInt("mode", mode);
        bestFit = extras.getBoolean("bestFit", bestFit);
        useDefault = extras.getBoolean("useDefault", useDefault);
        showCamera = extras.getBoolean("showCamera", showCamera);
        selectMultiple = extras.getBoolean("selectMultiple", selectMultiple);
        removeReceived = extras.getBoolean("removeReceived", removeReceived);
    }
}
