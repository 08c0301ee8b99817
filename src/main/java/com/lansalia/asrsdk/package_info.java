package com.lansalia.asrsdk;

/**
 * 已废弃，新项目请使用 {@link DefaultHandlerMessage}
 */
@Deprecated
public class package_info {
}
