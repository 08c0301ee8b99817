/*
 * Returns a per-install group name kept under "groupname" in the "init" preferences. On first use
 * it creates the name from a random UUID with its hyphens removed, which gives 32 hex characters.
 * With a null context it returns an empty string and stores nothing.
 */
package com.lansalia.voiceaiexperience.utils;

import android.content.Context;

import java.util.UUID;

/**
 * 分组管理工具
 */
public class GroupUtils {

    /**
     * 获取分组名字
     *
     */
    public static String getGroupName(Context context) {
        String groupName = "";
        if (context != null) {
            groupName = context.getSharedPreferences("init",
                    Context.MODE_APPEND).getString("groupname", "");
            if ("".equals(groupName)) {
                String uuid = UUID.randomUUID().toString();
                groupName = uuid.replaceAll("-", "");
                // commit writes synchronously, so the new name is saved before it is returned.
                context.getSharedPreferences("init",
                        Context.MODE_APPEND).edit()
                        .putString("groupname", groupName).commit();
            }
        }
        return groupName;
    }
}
