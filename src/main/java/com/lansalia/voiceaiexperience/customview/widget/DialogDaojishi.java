/*
 * Declares a class with no fields, constructors or methods.
 */
package com.lansalia.voiceaiexperience.customview.widget;

public class DialogDaojishi {
}
