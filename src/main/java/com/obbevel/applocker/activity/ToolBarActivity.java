package com.obbevel.applocker.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that bring their own Toolbar in place of an action bar (the theme has none).
 */
public abstract class ToolBarActivity extends AppCompatActivity {
}
