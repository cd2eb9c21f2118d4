/*
 * Stand-in for the Unity engine's UnityPlayerActivity. The engine is not rebuilt here: this
 * Activity shows a blank view where Unity would draw its scenes.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
