package lansaren.ember.host;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks of the runner's output lines; as an extension, points timebase.dir at a new temporary folder for each test. */
public class HostLines implements BeforeEachCallback, AfterEachCallback {
    private String saved;
    private Path folder;

    /** The line starts with {@code type + "{"} (or with type, when it holds the '{') and contains each part. */
    public static void check(String line, String type, String... parts) {
        assertTrue(line.startsWith(type.contains("{") ? type : type + "{"), line);
        for (String part : parts)
            assertTrue(line.contains(part), () -> part + " not in " + line);
    }

    /** Count lines of the output start with {@code type + "{"} and contain all the parts. */
    public static void check(List<String> out, int count, String type, String... parts) {
        long found = out.stream().filter(line -> line.startsWith(type + "{") && List.of(parts).stream().allMatch(line::contains)).count();
        assertEquals(count, found, () -> type + " " + List.of(parts) + " in\n" + String.join("\n", out));
    }

    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        saved = System.getProperty("timebase.dir");
        folder = Files.createTempDirectory("timebase");
        System.setProperty("timebase.dir", folder.toString());
    }

    @Override
    public void afterEach(ExtensionContext context) throws IOException {
        if (saved == null)
            System.clearProperty("timebase.dir");
        else
            System.setProperty("timebase.dir", saved);
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
