/*
 * Tests the `update` program from outside. `runOnce` builds a temp tree with a tests folder and
 * three homework project folders, then runs `update` once in a child JVM with the user id as its
 * argument. The tests then read files from that shared directory. The `before` snapshot, taken
 * just ahead of that run, lets tests diff what was added. `secondRunChangesNothing` runs the
 * program again on the same directory to check that a repeat run changes nothing.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

// Lays out a user's folder, runs "update <name>" in it once in a child JVM, then reads the files.
class updateTest {
    /**
     * Appended after a dash to each homework folder name, and passed as the program's only
     * argument.
     */
    private static final String user = "ab12cde";
    /**
     * The seeded build.gradle is head, old dependency block, then tail; the expected result is
     * head, then tail, then the new block.
     */
    private static final String gradleHead = "plugins {\n    id 'java'\n}\n\n";
    private static final String gradleTail = "test {\n    useJUnitPlatform()\n}\n";
    /**
     * The only entry in the default change list; movesChangesIntoDoNotTouch also expects a copy
     * renamed to build.gradle.
     */
    private static final String gitignoreChange = "<change beforePath=\"$PROJECT_DIR$/.gitignore\" beforeDir=\"false\" afterPath=\"$PROJECT_DIR$/.gitignore\" afterDir=\"false\" />";
    private static final String workspace = """
            <project version="4">
              <component name="ChangeListManager">
                <list default="true" id="1" name="Changes" comment="">
                  %s
                </list>
              </component>
            </project>
            """.formatted(gitignoreChange);
    // as git init leaves it
    private static final String exclude = """
            # git ls-files --others --exclude-from=.git/info/exclude
            # Lines that start with '#' are comments.
            # For a project mostly in C, the following would be a good set of
            # exclude patterns (uncomment them if you want to use them):
            # *.[oa]
            # *~
            """;

    @TempDir
    static Path dir;
    /**
     * Maps relative path to content.
     */
    static Map<String, String> before;

    @BeforeAll
    static void runOnce() throws Exception {
        write("pgdp2223-tests/w05h01/test/pgdp/ATest.java", "class ATest {}");
        write("pgdp2223-tests/w05h01/test/pgdp/BTest.java", "class BTest {}");
        // Not a .java file, so it is expected to stay uncopied.
        write("pgdp2223-tests/w05h01/test/pgdp/notes.txt", "notes");
        write("pgdp2223-tests/w06h02/test/pgdp/CTest.java", "class CTest {}");
        // There are tests for w06h03 but no homework folder; skippedWeeksLeaveNothingBehind checks
        // that none is created.
        write("pgdp2223-tests/w06h03/test/pgdp/DTest.java", "class DTest {}"); // no homework folder
        write("pgdp2223-tests/w07h04/test/pgdp/ETest.java", "class ETest {}"); // h04 is not picked up
        // w07h04 gets a full homework folder, so its untouched state shows that its tests are
        // skipped rather than missing a target.
        for (var week : List.of("w05h01", "w06h02", "w07h04")) {
            var homework = "pgdp2223" + week + "-" + user + "/";
            Files.createDirectories(dir.resolve(homework + "src/pgdp"));
            write(homework + ".gitignore", ".gradle\nbuild/\n");
            write(homework + "build.gradle", gradleHead + "dependencies {\n    testImplementation 'junit:junit:4.13.2'\n}\n\n" + gradleTail);
            write(homework + ".idea/workspace.xml", workspace);
            write(homework + ".git/info/exclude", exclude);
        }
        // Taken before the run so added files can be found by key difference.
        before = snapshot();
        run();
    }

    @Test
    void copiesJavaTestsIntoSrc() throws IOException {
        assertEquals("class ATest {}", read("w05h01", "src/pgdp/ATest.java"));
        assertEquals("class BTest {}", read("w05h01", "src/pgdp/BTest.java"));
        assertEquals("class CTest {}", read("w06h02", "src/pgdp/CTest.java"));
        assertFalse(Files.exists(dir.resolve("pgdp2223w05h01-" + user + "/src/pgdp/notes.txt")));
    }

    @Test
    void listsCopiedFilesInGitignore() throws IOException {
        assertEquals(1, count("w05h01", ".gitignore", "src/pgdp/ATest.java"));
        assertEquals(1, count("w05h01", ".gitignore", "src/pgdp/BTest.java"));
        assertEquals(1, count("w06h02", ".gitignore", "src/pgdp/CTest.java"));
    }

    @Test
    void replacesGradleDependencies() throws IOException {
        assertEquals(gradleHead + gradleTail + """
                dependencies {
                \timplementation 'org.junit.jupiter:junit-jupiter:5.9.1'
                \timplementation 'org.junit.jupiter:junit-jupiter-params:5.9.1'
                }""", read("w05h01", "build.gradle"));
    }

    @Test
    void movesChangesIntoDoNotTouch() throws IOException {
        var xml = read("w05h01", ".idea/workspace.xml");
        // If the list name is absent, indexOf gives -1, and substring(-1) throws, failing the
        // test.
        var list = xml.substring(xml.indexOf("name=\"Do not touch\""));
        list = list.substring(0, list.indexOf("</list>"));
        assertTrue(list.contains(gitignoreChange));
        assertTrue(list.contains(gitignoreChange.replace(".gitignore", "build.gradle")));
        assertEquals(xml.indexOf(gitignoreChange), xml.lastIndexOf(gitignoreChange)); // the lone entry is gone
    }

    @Test
    void addsGitExcludes() throws IOException {
        // count matches whole lines, so ".gitignore" must be a line of its own exactly once.
        assertEquals(1, count("w05h01", ".git/info/exclude", ".gitignore"));
        assertEquals(1, count("w05h01", ".git/info/exclude", "build.gradle"));
    }

    // Runs as a whole

    @Test
    void secondRunChangesNothing() throws Exception {
        // Compared after a second run of the program.
        var first = snapshot();
        run();
        assertEquals(first, snapshot());
    }

    @Test
    void skippedWeeksLeaveNothingBehind() throws IOException {
        var after = snapshot();
        var added = new TreeSet<>(after.keySet());
        added.removeAll(before.keySet());
        // Only keys are diffed, so edited files don't show up here. For example, notes.txt, DTest
        // and ETest must not appear.
        assertEquals(Set.of("pgdp2223w05h01-" + user + "/src/pgdp/ATest.java", "pgdp2223w05h01-" + user + "/src/pgdp/BTest.java",
                "pgdp2223w06h02-" + user + "/src/pgdp/CTest.java"), added);
        // Every w07h04 file must keep its exact original content.
        before.keySet().stream().filter(name -> name.startsWith("pgdp2223w07h04")).forEach(name -> assertEquals(before.get(name), after.get(name)));
        assertFalse(Files.exists(dir.resolve("pgdp2223w06h03-" + user)));
    }

    static void run() throws Exception {
        // The directory or jar that holds the compiled `update` class becomes the child's
        // classpath.
        var classes = Path.of(update.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Starts the same Java runtime that runs the tests.
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs in the temp directory, blocks until exit and requires exit code 0; inherited IO
        // shows the child's output.
        assertEquals(0, new ProcessBuilder(java, "-cp", classes, "update", user).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    static void write(String name, String text) throws IOException {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    static String read(String week, String name) throws IOException {
        return Files.readString(dir.resolve("pgdp2223" + week + "-" + user + "/" + name));
    }

    static int count(String week, String name, String line) throws IOException {
        // lines() splits on \n, \r or \r\n, and frequency counts exact line matches.
        return Collections.frequency(read(week, name).lines().toList(), line);
    }

    static Map<String, String> snapshot() throws IOException {
        var files = new TreeMap<String, String>();
        try (var paths = Files.walk(dir)) {
            // The cast makes the stream usable in a for-each, so the IOException from readString
            // can propagate, which a forEach lambda would not allow.
            for (var path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Backslashes become slashes so keys match the forward-slash names used in the
                // tests.
                files.put(dir.relativize(path).toString().replace('\\', '/'), Files.readString(path));
            }
        }
        return files;
    }
}
