/*
 * Common superclass for the app's screens; it adds nothing to AppCompatActivity.
 */
package com.dradador.xykey.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
