/*
 * Declares an empty screen that takes all its behaviour from BaseActivity.
 */
package com.lansalia.voiceaiexperience.ui;

public class ShengwangActivity extends BaseActivity
{
}
