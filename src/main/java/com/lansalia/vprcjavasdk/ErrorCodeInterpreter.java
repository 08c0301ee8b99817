/*
 * Lets the app map an error id to its own wording. MThrowable.getMessage asks the static e first
 * and uses the hint when e returns null.
 */
package com.lansalia.vprcjavasdk;

/**
 * Words an error by its errmsgid. The app sets its own interpreter in {@link #e};
 * implementations must not call {@link MThrowable#getMessage()}.
 */
public abstract class ErrorCodeInterpreter {
    public static ErrorCodeInterpreter e;

    public abstract String getMessage(MThrowable t);
}
