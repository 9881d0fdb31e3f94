// Stand-in for the AutoLayout library's AutoLayoutActivity.
package com.zhy.autolayout;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the app's screens; layouts are used as written.
 */
public class AutoLayoutActivity extends AppCompatActivity {
}
