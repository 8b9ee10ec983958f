/*
 * Copies the .java test files found under the test root into each matching per-week homework
 * project and adjusts that project so the tests compile and stay out of commits. main groups the
 * files by folder tag of the wNNhNN form, then builds each homework directory by swapping that tag
 * into the base path. For each homework it copies the files into src and lists them in .gitignore,
 * rewrites the build.gradle dependencies, moves the .gitignore and build.gradle changes into their
 * own IDE changelist, and adds both names to .git/info/exclude. Each step catches its own
 * exceptions, so a missing project or file is skipped without notice.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Stream;

public class update {
    private static final String testpath = "./pgdp2223-tests";
    private static String homeworkpath = "./pgdp2223w00h00-";
    private static final String dependenciesTemplate = """
            dependencies {
            	implementation 'org.junit.jupiter:junit-jupiter:5.9.1'
            	implementation 'org.junit.jupiter:junit-jupiter-params:5.9.1'
            }""";
    private static final String gitignore = ".gitignore";
    private static final String buildgradle = "build.gradle";
    /**
     * The dollar signs are backslash-escaped so that one string works both as a replaceAll pattern
     * and as replacement text, yielding a literal $PROJECT_DIR$ in each case.
     */
    private static final String gitignorexml = "<change beforePath=\"\\$PROJECT_DIR\\$/.gitignore\" beforeDir=\"false\" afterPath=\"\\$PROJECT_DIR\\$/.gitignore\" afterDir=\"false\" />";
    private static final String buildgradlexml = "<change beforePath=\"\\$PROJECT_DIR\\$/build.gradle\" beforeDir=\"false\" afterPath=\"\\$PROJECT_DIR\\$/build.gradle\" afterDir=\"false\" />";
    /**
     * If this header is already in workspace.xml, updateWorkspace leaves the content as it is, so
     * repeated runs do not add the list twice.
     */
    private static final String xmlheader = "<list default=\"false\" id=\"69420420-6969-6969-6969-694206942069\" name=\"Do not touch\" comment=\"Do not commit! This saves the changes to gradle and git for the tests\">";
    private static final String xmlchangelist = "<component name=\"ChangeListManager\">";

    public static void main(String[] args) {

        // Without a first argument this throws before any copying starts.
        homeworkpath = homeworkpath.concat(args[0]); // The user name; w00h00 is swapped below for each week and homework, e.g. w05h01 (week 5 homework 1)

        HashMap<String, ArrayList<File>> files = new HashMap<>();

        // An exception while walking ends collection but keeps the entries already added, so main
        // still processes those.
        try (Stream<Path> paths = Files.walk(Paths.get(testpath))) { // Walk everything in the test directory
            paths.filter(path -> path.toString().matches(".*w[0-9]{2}h0[0-3]")) // make sure they are named correctly for our filter
                    .forEach(path -> files.put(path.toString().substring(testpath.length() + 1), getFiles(path.toFile()))); // Read files in all folders
        } catch (Exception ignored) {
        }

        try {
            for (var entry : files.keySet()) { // For each week/homework
                var newPath = homeworkpath.replaceAll("w[0-9]{2}h0[0-3]", entry); // Switch the path to the current week/homework
                files.get(entry).forEach(file -> insertFile(newPath, file)); // Copy the test files into the homework's src folder
                fixGradleDependencies(newPath);
                updateWorkspace(newPath); // Put the .gitignore / build.gradle changes into the changelist "Do not touch"
                updateGitExclude(newPath);
            }

        } catch (Exception ignored) {

        }
    }

    public static ArrayList<File> getFiles(File folder) {
        ArrayList<File> files = new ArrayList<>();
        // Recurses depth-first. requireNonNull throws when a folder cannot be listed, and main's
        // catch then ends the walk.
        for (File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isDirectory()) {
                files.addAll(getFiles(file));
            } else if (file.isFile() && file.getPath().endsWith(".java")) {
                files.add(file);
            }
        }

        return files;
    }

    public static void insertFile(String path, File file) {
        // Replaces the test root name and the 12 characters after it with the last 22 characters
        // of the homework path plus /src. This turns a test file's location into the matching
        // location inside the homework's src tree.
        var newPath = file.getPath().replaceAll("pgdp2223-tests.{12}", path.substring(path.length() - 22) + "/src");
        try {
            Files.copy(file.toPath(), new File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            updateGitIgnoreOfFile(path, newPath);
        } catch (Exception ignored) {}
    }

    public static void updateWorkspace(String path) {
        var newPath = path + "/.idea/workspace.xml";

        try {
            var output = new String(Files.readAllBytes(Path.of(newPath)), StandardCharsets.UTF_8);
            if (!output.contains(xmlheader)) {
                // Existing change entries for the two files are removed so they appear only in the
                // new list.
                if (output.contains("$PROJECT_DIR$/.gitignore")) {
                    output = output.replaceAll(gitignorexml, "");
                }
                if (output.contains("$PROJECT_DIR$/build.gradle")) {
                    output = output.replaceAll(buildgradlexml, "");
                }
                // The new list is inserted directly after the ChangeListManager opening tag.
                output = output.replaceAll(xmlchangelist, xmlchangelist + "\n" + xmlheader + "\n" + gitignorexml + "\n" + buildgradlexml + "\n" + "</list>");
            }
            Files.writeString(Path.of(newPath), output);
        } catch (Exception ignore) {}
    }

    public static void updateGitExclude(String path) {
        var newPath = path + "/.git/info/exclude";

        try {
            var output = new String(Files.readAllBytes(Path.of(newPath)), StandardCharsets.UTF_8);
            // contains is a plain substring test, so the name appearing anywhere in the file
            // counts as present.
            if (!output.contains(gitignore)) { output = output + "\n" + gitignore; }
            if (!output.contains(buildgradle)) { output = output + "\n" + buildgradle; }

            Files.writeString(Path.of(newPath), output);
        } catch (Exception ignored) { }
    }

    public static void updateGitIgnoreOfFile(String path, String filePath) {
        var newPath = path + "/.gitignore";
        // Drops the first 25 characters. For ./pgdp2223w05h01-abcdefg/src/pgdp/T.java this leaves
        // src/pgdp/T.java, a path relative to the homework root.
        filePath = filePath.substring(25).replace('\\', '/');
        try {
            var output = new String(Files.readAllBytes(Path.of(newPath)), StandardCharsets.UTF_8);
            if (!output.contains(filePath)) {
                output = output + "\n" + filePath;
            }

            // Backslashes are changed to forward slashes in the whole file, including lines that
            // were already there.
            Files.writeString(Path.of(newPath), output.replace('\\', '/'));
        } catch (Exception ignored) {}
    }

    public static void fixGradleDependencies(String path) {
        var newPath = path + "/build.gradle";

        try {
            // Each dependencies block and the blank space after it are dropped before the template
            // is appended, so the rest of the file stays and a second run yields the same file.
            var output = new String(Files.readAllBytes(Path.of(newPath)), StandardCharsets.UTF_8).replaceAll("dependencies\\s*\\{[^}]*}\\s*", "").concat(dependenciesTemplate);
            Files.writeString(Path.of(newPath), output);
        } catch (Exception ignored) {
        }
    }
}
