/*
 * Holds one language's texts in a table that get fills lazily. Each lookup compares the static
 * textPath with the path last loaded and rereads the file when they differ, so changing textPath
 * switches language on the next lookup. A key that is not in the table gives null.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The text table: the KEY=value lines of the chosen language's UTF-8 file, read again whenever
 * textPath changes.
 */
final class TextLoader {

    static String textPath = "/lang/en/text.txt";

    private String loadedPath;
    private final Hashtable table = new Hashtable();

    final String get(String key) {
        if (!textPath.equals(loadedPath)) {
            load(textPath);
        }
        return (String) table.get(key);
    }

    private void load(String path) {
        table.clear();
        // The path is recorded before reading, so an IOException does not make every later get
        // retry the load.
        loadedPath = path;
        try {
            Reader in = new InputStreamReader(
                    getClass().getResourceAsStream(BundleManager.rewriteResource1(path)), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                // The last line is stored even without a trailing newline. A line is split at its
                // first '=', and lines with no '=', or starting with it, are skipped. Carriage
                // returns are dropped, so CRLF files read the same.
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int equals = text.indexOf('=');
                    if (equals > 0) {
                        table.put(text.substring(0, equals), text.substring(equals + 1));
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("texts: " + e.toString());
        }
    }
}
