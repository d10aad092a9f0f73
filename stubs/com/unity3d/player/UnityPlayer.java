// Stand-in for Unity's player, which hosts this plug-in and is not rebuilt here: only the
// static currentActivity that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
