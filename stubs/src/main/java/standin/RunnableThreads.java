// Stand-in game server: which threads the operating system has running or ready to run (Linux /proc).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * A thread that was just woken (say, a pool worker handed a task) still reports WAITING to Java
 * until it actually gets a processor; the operating system already counts it as runnable. Reading
 * {@code /proc/self/task/<tid>/stat} closes that gap. The JVM names native threads after the first
 * 15 characters of the Java name, which is how the two are matched. Where /proc is missing this
 * reports nothing, and only the Java thread states count.
 */
final class RunnableThreads {

    private static final Path TASKS = Path.of("/proc/self/task");
    private static final int NATIVE_NAME_LENGTH = 15;

    private volatile boolean available = Files.isDirectory(TASKS);

    /** The native names of this process's threads in state R. */
    Set<String> nativeNames() {
        Set<String> names = new HashSet<>();
        if (!available) {
            return names;
        }
        try (DirectoryStream<Path> tasks = Files.newDirectoryStream(TASKS)) {
            for (Path task : tasks) {
                String stat;
                try {
                    stat = Files.readString(task.resolve("stat"), StandardCharsets.UTF_8);
                } catch (IOException threadEnded) {
                    continue;
                }
                int open = stat.indexOf('(');
                int close = stat.lastIndexOf(')');
                if (open < 0 || close < open || close + 2 >= stat.length()) {
                    continue;
                }
                if (stat.charAt(close + 2) == 'R') {
                    names.add(stat.substring(open + 1, close));
                }
            }
        } catch (IOException | RuntimeException e) {
            available = false;
        }
        return names;
    }

    /** The native name the JVM gives a Java thread. */
    static String nativeName(Thread thread) {
        String name = thread.getName();
        return name.length() <= NATIVE_NAME_LENGTH ? name : name.substring(0, NATIVE_NAME_LENGTH);
    }
}
