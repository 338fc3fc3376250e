/*
 * Sets up logback for the app. On class load it logs only to Logcat. After init it writes to a
 * rolling file appender in the cache directory's logs folder as well as to Logcat. init stores the
 * context, the FileProvider authority and the logger name in static fields, which file
 * configuration, clear, getUri and send all read later. send collects log file URIs, stops logging
 * so the files are complete, and opens an email share chooser. start rebuilds the appenders after
 * stop.
 */
package com.fendabex.pkard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.fendabex.pkard.sdk.PKardSDK;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class Log {
    /**
     * Used as the prefix of each log file name. It stays "DefaultLogger" until init replaces it.
     */
    private static String loggerName = "DefaultLogger";
    /**
     * FileProvider authority for log URIs. When it is null, getUri uses the package name plus
     * ".logprovider".
     */
    private static String authority;
    private static Context context;

    private static Log instance;

    static {
        // Makes Logcat output available before init supplies a context. Configuring file logging
        // later replaces this setup.
        configureLogcatLogging();
        org.slf4j.LoggerFactory.getLogger(loggerName);
    }

    private static void configureFileLogging() {
        // With no context there is no cache directory to write into, so only Logcat logging is set
        // up.
        if (context == null) {
            configureLogcatLogging();
            return;
        }

        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        // Resetting detaches the existing appenders first, so repeated calls leave a single file
        // appender and a single Logcat appender on the root logger rather than piling up
        // duplicates.
        lc.reset();

        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(lc);
        fileEncoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        fileEncoder.start();

        RollingFileAppender<ILoggingEvent> rollingFileAppender
                = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setEncoder(fileEncoder);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy =
                new TimeBasedRollingPolicy<ILoggingEvent>();
        // For a logger named app, files are named like logs/app.<day>.0.pkardlog. The %i index
        // moves to .1, .2 and so on whenever the current file reaches the size limit within the
        // same day.
        rollingPolicy.setFileNamePattern(context.getCacheDir().getAbsolutePath() +
                File.separator + "logs" + File.separator + loggerName +
                ".%d{yyyy-MM-dd}.%i.pkardlog");
        // With daily rollover, history is kept for three periods, and older files are removed when
        // logging starts.
        rollingPolicy.setCleanHistoryOnStart(true);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.setMaxHistory(3);
        rollingFileAppender.setRollingPolicy(rollingPolicy);


        SizeAndTimeBasedFNATP<ILoggingEvent> filenamePattern = new
                SizeAndTimeBasedFNATP<ILoggingEvent>();
        filenamePattern.setContext(lc);
        // Rollover also happens by size: a file that reaches 1MB closes and the next index begins,
        // even before the day changes.
        filenamePattern.setMaxFileSize(ch.qos.logback.core.util.FileSize.valueOf("1MB"));
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy
                (filenamePattern);

        // The policy is started first because the appender, which has no file set of its own,
        // takes its active file name from the policy when it starts.
        rollingPolicy.start();
        rollingFileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        Logger rootLogger = (Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(rollingFileAppender);
        rootLogger.addAppender(logcatAppender);
    }

    private static void configureLogcatLogging() {
        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        lc.reset();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        Logger rootLogger = (Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(logcatAppender);
    }

    /**
     * Deletes only files ending in .pkardlog from the logs folder, then rebuilds file logging. It
     * needs init to have set the context first.
     */
    public static void clear() {
        d("logger", "clear log " + loggerName);
        File logFolder = new File(context.getCacheDir().getAbsolutePath() +
                File.separator + "logs");

        File files[] = logFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".pkardlog"))
                    file.delete();
            }
        }

        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        // After the files are deleted, resetting and reconfiguring makes the appender open a new
        // file in place of the removed one.
        lc.reset();

        configureFileLogging();
    }


    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable t) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable t) {
    }

    /**
     * Returns the app's own log URIs, with the PKard log URI appended when one can be obtained.
     * Apps whose package name starts with com.fendabex.pkard skip the PKard lookup entirely.
     */
    public static ArrayList<Uri> getAllUri() {
        ArrayList<Uri> uris = null;
        ArrayList<Uri> runtimeUris = getUri(null);

        // don't do the pkard side if we are the sdk...
        if (context != null) {
            if (!context.getPackageName().startsWith("com.fendabex.pkard"))
                uris = getUri("pkard");
        }

        // The PKard list is merged only when it is non-empty. An empty or null PKard list leaves
        // the app's own list unchanged.
        if (runtimeUris != null && uris != null && !uris.isEmpty()) {
            runtimeUris.addAll(uris);
        } else if (runtimeUris == null && uris != null) {
            return uris;
        }

        return runtimeUris;
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * A null argument returns a content URI for every file in the logs folder, not only .pkardlog
     * files. The argument "pkard" returns the SDK's log URI: an empty list if the SDK gives none,
     * or null if there is no SDK or it is not connected. Any other value returns null.
     */
    public static ArrayList<Uri> getUri(String log) {
        ArrayList<Uri> uris = new ArrayList<>();

        if (log == null) {
            File logFolder = new File(context.getCacheDir()
                    .getAbsolutePath() +
                    File.separator + "logs");

            String auth = authority != null ? authority :
                    context.getPackageName() + ".logprovider";
            File files[] = logFolder.listFiles();

            android.util.Log.d(context.toString(), auth + " " + (files != null ? files.length : ""));
            if (files != null) {
                for (File file : files) {
                    uris.add(FileProvider.getUriForFile(context,
                            auth, file));
                }
            }
            return uris;
        }

        // are they talking about pkard itself.?
        if (log.equals("pkard")) {
            PKardSDK sdk = PKardSDK.getCurrentInstance();
            if (sdk == null || !sdk.isPKardConnected()) {
                return null;
            }

            Uri uri = sdk.getPKardLogUri();
            if (uri != null) {
                uris.add(uri);
            }
            return uris;
        }

        return null;
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String tag, String msg, Throwable t) {
    }

    /**
     * Creates the singleton only once. Each call then replaces the logger name and context and
     * rebuilds the appenders, so later files use the new name.
     */
    public static void init(String logname, Context context) {
        if (instance == null) {
            instance = new Log();
        }

        loggerName = logname;
        Log.context = context;

        configureFileLogging();
        org.slf4j.LoggerFactory.getLogger(loggerName);
    }

    /**
     * Behaves like the two-argument init but also sets the FileProvider authority. The
     * two-argument form leaves any authority set earlier unchanged.
     */
    public static void init(String logname, String authority, Context context) {
        if (instance == null) {
            instance = new Log();
        }

        Log.authority = authority;
        Log.context = context;
        loggerName = logname;

        configureFileLogging();
        org.slf4j.LoggerFactory.getLogger(loggerName);
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static void priv(String tag, String msg) {
    }
    public static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg);
    }

    /**
     * Builds a share intent carrying the log files. A null sendTo falls back to a built-in
     * recipient, and a null subject falls back to a default title.
     */
    public static void send(String sendTo, String cc, String subject) {
        d("", "sending logs");
        Intent send;

        if (sendTo == null) {
            sendTo = "support@vendor.example";
        }

        ArrayList<Uri> uris = getAllUri();

        // The URIs are gathered before stopping, and stopping the logger context closes the
        // appenders so the shared files are complete. Logging stays off until start runs.
        Log.stop();

        // Two or more URIs use ACTION_SEND_MULTIPLE with a list extra. Exactly one uses
        // ACTION_SEND with a single stream. None sends the message with no attachment.
        boolean multiple = uris != null && uris.size() > 1;

        // Create the share Intent
        send = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE :
                Intent.ACTION_SEND);
        send.setType("application/pkardlog");

        if (!multiple && uris != null && uris.size() > 0) {
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris != null && uris.size() > 0) {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            android.util.Log.d("LOGGER", "no log files to attach");
        }
        // The read grant lets the receiving app open the FileProvider content URIs.
        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String[] mailto = {sendTo};
        send.putExtra(Intent.EXTRA_EMAIL, mailto);
        send.putExtra(Intent.EXTRA_SUBJECT, subject == null ?
                "PKard Log for Android" :
                subject);

        // A null or empty cc adds no CC field.
        if (cc != null && !cc.equals("")) {
            send.putExtra(Intent.EXTRA_CC, cc);
        }

        // Set the chooser title and fire the Intent
        if (context != null) {
            Intent chooserIntent = Intent.createChooser(send, "Send Diagnostics");
            // The stored context may be an application context, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK. Without a context, nothing is
            // launched.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
    }

    public static void start() {
        // Rebuilds the appenders after stop. Without a context this falls back to Logcat only.
        configureFileLogging();
    }

    public static void stop() {
        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        // Stopping the context detaches and stops every appender, and it stays stopped until
        // configureFileLogging runs again.
        lc.stop();
    }

    public static void v(String tag, String msg) {
    }

    public static void v(String tag, String msg, Throwable t) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String tag, String msg, Throwable t) {
    }

    public static void w(String tag, Throwable tr) {
    }

    public static void wtf(String tag, String msg) {
    }

    public static void wtf(String tag, String msg, Throwable t) {
    }

    public static void wtf(String tag, Throwable tr) {
    }
}
