// Stand-in for the game server's API: a named logger that writes to standard error.
package com.hypixel.hytale.logger;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Writes {@code [LEVEL] [Name] message} lines to standard error. Levels below INFO are dropped.
 */
public class HytaleLogger {

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public String getName() {
        return name;
    }

    public Api at(Level level) {
        return new LogCall(level, null);
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    public Api atWarning() {
        return at(Level.WARNING);
    }

    public Api atSevere() {
        return at(Level.SEVERE);
    }

    public Api atFine() {
        return at(Level.FINE);
    }

    /** One log call being built. */
    public interface Api {

        Api withCause(Throwable cause);

        void log(String message);

        /** A Throwable argument is logged as the cause; anything else is appended to the message. */
        void log(String message, Object argument);
    }

    private final class LogCall implements Api {

        private final Level level;
        private final Throwable cause;

        private LogCall(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        @Override
        public Api withCause(Throwable cause) {
            return new LogCall(level, cause);
        }

        @Override
        public void log(String message) {
            write(message, cause);
        }

        @Override
        public void log(String message, Object argument) {
            if (argument instanceof Throwable throwable) {
                write(message, throwable);
            } else {
                write(message + " " + argument, cause);
            }
        }

        private void write(String message, Throwable throwable) {
            if (level.intValue() < Level.INFO.intValue()) {
                return;
            }
            PrintStream err = System.err;
            synchronized (err) {
                err.println("[" + level.getName() + "] [" + name + "] " + message);
                if (throwable != null) {
                    throwable.printStackTrace(err);
                }
                err.flush();
            }
        }
    }
}
