// Stand-in for Unity's com.unity3d.player.UnityPlayer, which only a Unity game has. It holds the
// two members the plug-in calls, prints each message as "obj.method(message)" and keeps it in
// messages. Compiled for the tests and the example, left out of the plug-in jar.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String obj, String method, String message) {
        String line = obj + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
