package jp.velvero;

import com.unity3d.player.UnityPlayerActivity;

// The game's start activity; a tapped notification opens it by this name.
public class RebirthUnityPlayerActivity extends UnityPlayerActivity {
}
