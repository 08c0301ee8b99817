/*
 * Two string checks that first strip every whitespace character. isNumber accepts an optional
 * leading minus followed by digits, so " -1 2 " passes, and isShici only tests whether the
 * stripped length is 14.
 */
package com.lansalia.voiceaiexperience.customview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    /**
     * 判断是否为数字
     */
    public static boolean isNumber(String str){
        Pattern pattern = Pattern.compile("^-?[0-9]\\d*$");
        // A null str throws NullPointerException here. An empty or all-whitespace str reduces to
        // "", which the pattern rejects.
        Matcher match = pattern.matcher(str.replaceAll("\\s*",""));
        return match.find();
    }

    /**
     * 判断去除空白后的诗句是否为14字
     */
    public static boolean isShici(String str){
       return str.replaceAll("\\s*","").length()==14;
    }
}
