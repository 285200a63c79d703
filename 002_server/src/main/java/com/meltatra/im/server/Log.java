package com.meltatra.im.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The log of a process. Each line carries the time, the level, the thread and the message.
 * Levels, from always written to most verbose: fatal (0), error (1), warning (2), notice (3),
 * info (4), debug (5) and xfer (6, debug plus the packet trace). Until init names a file,
 * lines go to the console at level info.
 */
public final class Log {

    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int NOTICE = 3;
    public static final int INFO = 4;
    public static final int DEBUG = 5;
    public static final int XFER = 6;

    private static final String[] NAMES = { "FATAL", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG", "XFER" };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    /**
     * Both fields are volatile so that writers on any thread see a new level or stream without
     * taking a lock.
     */
    private static volatile int _level = INFO;
    private static volatile PrintStream _out = System.out;

    private Log() {
    }

    /**
     * Same as init("iim_server").
     */
    public static void init() {
        init("iim_server");
    }

    /**
     * Applies the settings &lt;component&gt;.loglevel (a level name or number) and
     * &lt;component&gt;.logfile (appended to; the console when absent) of the loaded
     * configuration.
     */
    public static synchronized void init(String component) {
        ServerConfig sc = ServerConfig.getServerConfig();
        String level = sc.getSetting(component + ".loglevel");
        if (level != null) {
            int l = -1;
            for (int i = 0; i < NAMES.length; i++) {
                // Matches a name in any case or its number, so "debug", "DEBUG" and "5" all give
                // 5.
                if (NAMES[i].equalsIgnoreCase(level.trim()) || level.trim().equals(String.valueOf(i))) {
                    l = i;
                }
            }
            if (l < 0) {
                // An unknown value leaves the level unchanged.
                warning("[Log] unknown level " + component + ".loglevel=" + level);
            } else {
                setLogLevel(l);
            }
        }
        String file = sc.getSetting(component + ".logfile");
        if (file != null && file.length() > 0) {
            try {
                File f = new File(file);
                // Missing parent directories are created. Only a file at the filesystem root has
                // no parent.
                if (f.getAbsoluteFile().getParentFile() != null) {
                    f.getAbsoluteFile().getParentFile().mkdirs();
                }
                PrintStream old = _out;
                // The file is appended to and flushed on each line. The new stream is in place
                // before the old one closes, and System.out is never closed.
                _out = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
                if (old != System.out) {
                    old.close();
                }
            } catch (Exception e) {
                // If opening fails, the previous stream stays in use.
                error("[Log] cannot open log file " + file + ": " + e);
            }
        }
    }

    public static void setLogLevel(int level) {
        // There is no range check. A negative level silences even fatal, and any value of 6 or
        // more includes xfer.
        _level = level;
    }

    public static boolean dbgon() {
        return _level >= DEBUG;
    }

    public static boolean xferon() {
        return _level >= XFER;
    }

    public static void debug(String msg) {
        write(DEBUG, msg);
    }

    public static void info(String msg) {
        write(INFO, msg);
    }

    public static void notice(String msg) {
        write(NOTICE, msg);
    }

    public static void warning(String msg) {
        write(WARNING, msg);
    }

    public static void error(String msg) {
        write(ERROR, msg);
    }

    public static void fatal(String msg) {
        write(FATAL, msg);
    }

    /**
     * The packet trace.
     */
    public static void xfer(String msg) {
        write(XFER, msg);
    }

    /**
     * Written at level error, with the whole trace.
     */
    public static void printStackTrace(Throwable t) {
        printStackTrace(null, t);
    }

    public static void printStackTrace(String msg, Throwable t) {
        // Checked here so the trace string is not built when it would be dropped.
        if (_level >= ERROR) {
            StringWriter sw = new StringWriter();
            if (msg != null) {
                sw.write(msg);
                sw.write(' ');
            }
            t.printStackTrace(new PrintWriter(sw));
            // trim drops the trailing newline that printStackTrace leaves.
            write(ERROR, sw.toString().trim());
        }
    }

    private static void write(int level, String msg) {
        // Lower numbers are more severe. At INFO (4), notice (3) is written and debug (5) is
        // dropped.
        if (level <= _level) {
            _out.println(LocalDateTime.now().format(TIME) + " " + NAMES[level] + " ["
                         + Thread.currentThread().getName() + "] " + msg);
        }
    }
}
