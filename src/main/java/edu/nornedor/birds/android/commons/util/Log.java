/*
 * Forwards messages to android.util.Log with a tag built from the hosting app's name plus the
 * caller's file and line, such as "App(MainActivity.java:42)". Both private helpers walk the
 * current stack trace to their own frame and step two frames further, past the public wrapper, to
 * reach the caller. That depth holds only when they are called straight from one of these
 * wrappers, and every tag needs ApplicationInformation configured first.
 */
package edu.nornedor.birds.android.commons.util;

import edu.nornedor.birds.android.commons.ApplicationInformation;

/**
 * The android-commons {@link Log} utility is a wrapper around the Android
 * {@link android.util.Log} utility that automatically controls log tags.
 *
 * All tags include the application name, making them searchable by application name
 * when studying the console for Android Monitor. This class ensures that the application
 * name does not need to be manually specified when writing logs.
 *
 * This also provides some assistance to developers by providing a {@link Log#d()} method
 * that ensures there is at least a tag and name (without needing more text) when attempting
 * and verifying operation or state of a method.
 */

public class Log {
    /**
     * With no message, the text logged is the calling method's name, so a bare Log.d() marks that
     * the method ran.
     */
    public static void d() {
        android.util.Log.d(buildTag(), getCallingMethod());
    }

    public static void d(int log) {
        android.util.Log.d(buildTag(), String.valueOf(log));
    }

    public static void d(long log) {
        android.util.Log.d(buildTag(), String.valueOf(log));
    }

    public static void d(boolean log) {
        android.util.Log.d(buildTag(), String.valueOf(log));
    }

    public static void d(String log) {
        android.util.Log.d(buildTag(), log);
    }

    public static void d(String log, Throwable throwable) {
        android.util.Log.d(buildTag(), log, throwable);
    }

    /**
     * String.format uses the default locale, and a pattern that does not match its arguments
     * throws instead of logging.
     */
    public static void d(String log, Object... formatStrings) {
        android.util.Log.d(buildTag(), String.format(log, formatStrings));
    }

    public static void e(String log) {
        android.util.Log.e(buildTag(), log);
    }

    public static void e(String log, Throwable e) {
        android.util.Log.e(buildTag(), log, e);
    }

    public static void v(String log) {
        android.util.Log.v(buildTag(), log);
    }

    private static String buildTag() {
        String file = "";
        StackTraceElement[] s = Thread.currentThread().getStackTrace();
        for (int i = 0; i < s.length; ++i) {
            if (s[i].getMethodName().equals("buildTag")) {
                file = "(" + s[i + 2].getFileName() + ":" + s[i + 2].getLineNumber() + ")";
                break;
            }
        }
        // If no frame matched, file stays empty and the tag is just the app name.
        return ApplicationInformation.getInstance().getApplicationName() + file;
    }

    private static String getCallingMethod() {
        String method = "";
        StackTraceElement[] s = Thread.currentThread().getStackTrace();
        for (int i = 0; i < s.length; ++i) {
            if (s[i].getMethodName().equals("getCallingMethod")) {
                // As in buildTag, i+1 is d() and i+2 its caller, whose method name becomes the
                // message.
                method = s[i + 2].getMethodName();
                break;
            }
        }
        return method;
    }
}
