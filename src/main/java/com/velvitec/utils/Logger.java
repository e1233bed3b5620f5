/*
 * Sends every log call, whatever its level, to the Crashlytics log. Each line is built as the
 * class's simple name, a fixed prefix, then the message. The instance methods delegate to the
 * static ones, using the Class captured by getLogger. No level marker is added, so debug, info,
 * warn and error lines look alike.
 */
package com.velvitec.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {
    public static final boolean DEBUG = false;
    public static final boolean ERROR = false;

    private Class<?> cls;

    private Logger(Class<?> cls) {
        this.cls = cls;
    }

    /**
     * Returns a new Logger on every call; nothing is cached.
     */
    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls);
    }

    public void debug(String s) {
        debug(cls, s);
    }


    public void info(String s) {
        info(cls, s);
    }
    /**
     * The exception is joined to the message by string concatenation, which uses its toString, or
     * "null" when e is null.
     */
    public void error(String s, Exception e) {
        error(cls, s + e);
    }

    public void error(String s) {
        error(cls, s);
    }
    public void warn(String s) {
        warn(cls, s);
    }

    public static void debug(Class<?> cls, String s) {

        // For example, class Foo with message "hi" logs "Foo<omg>--------hi".
        FirebaseCrashlytics.getInstance().log(cls.getSimpleName() + getLogPrefix() + s);

    }
    public static void info(Class<?> cls, String s) {

        FirebaseCrashlytics.getInstance().log(cls.getSimpleName() + getLogPrefix() + s);

    }
    public static void error(Class<?> cls, String s, Exception e) {

        FirebaseCrashlytics.getInstance().log(cls.getSimpleName() + getLogPrefix() + s + e);
    }

    public static void warn(Class<?> cls, String s) {

        FirebaseCrashlytics.getInstance().log(cls.getSimpleName() + getLogPrefix() + s);

    }
    public static void error(Class<?> cls, String s) {
    
        FirebaseCrashlytics.getInstance().log(cls.getSimpleName() + getLogPrefix() + s);

    }

    private static String getLogPrefix() {
        return "<omg>--------";
    }

}
