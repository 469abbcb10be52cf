// Stand-in for the tick database client: opens the file-backed database of this machine.
package lansaren.qsrv.hf.tickdb.pub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TickDBFactory {
    private TickDBFactory() {
    }

    /**
     * Opens the folder named by the system property {@code timebase.dir} (default {@code timebase} in the working
     * folder), whatever host the URL names: nothing leaves this machine. A writable database creates the folder.
     */
    public static DXTickDB openFromUrl(String url, boolean readOnly) {
        Path folder = Path.of(System.getProperty("timebase.dir", "timebase"));
        if (!readOnly) {
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new DXTickDB(folder, readOnly);
    }
}
