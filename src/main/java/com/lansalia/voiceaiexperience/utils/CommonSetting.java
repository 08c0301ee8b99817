/*
 * Base for preference screens: onCreate calls the subclass hook setViewAndBind, which is expected
 * to load the screen and pass its groups to bind. bind walks a group recursively and registers
 * this fragment as the change listener on each leaf. For leaves that are not checkboxes, it also
 * shows the value stored in the default preferences as the summary. onPreferenceChange then keeps
 * that summary in step with each new value.
 */
package com.lansalia.voiceaiexperience.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;

public abstract class CommonSetting extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setViewAndBind();
    }

    /**
     * 这里是界面设置，把界面数据绑定到该fragment中
     * @return void
     */
    protected abstract void setViewAndBind();

    /**
     * 组合框绑定，把组合框中的子项绑定到一起
     * @param pre 需要绑定的组合框
     * @return void
     */
    public void bind(PreferenceGroup pre) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < pre.getPreferenceCount(); i++) {
            Preference p = pre.getPreference(i);
            // Nested groups are recursed so that every leaf, at any depth, gets the listener.
            if (p instanceof PreferenceGroup) {
                bind((PreferenceGroup)p);
            } else {
                if (p instanceof CheckBoxPreference) {
                    p.setOnPreferenceChangeListener(this);
                } else {
                    // Reads the key from the whole stored map; a missing key leaves the summary
                    // empty rather than showing "null".
                    Object stored = sp.getAll().get(p.getKey());
                    String value = "";
                    if (stored != null) {
                        value = stored + "";
                    }
                    p.setSummary(value);
                    p.setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    /**
     * 界面中的按钮点击事件监听回调
     * @param preference 被监听的控件
     * @param newValue 用户选择的值
     * @return boolean
     */
    @Override
    public boolean onPreferenceChange( Preference preference, Object newValue) {
        Log.d("ljb", "onPreferenceChange, newValue" + newValue);
        if (!(preference instanceof CheckBoxPreference)) {
            preference.setSummary(newValue+"");
        }
        // Returning true lets the framework store the new value; the summary is changed before
        // that store happens.
        return true;
    }

}
