/*
 * Chooses which storage backend to build from the "database.use" setting and lists the database
 * folders that already exist. getDatabase records the kind it built in the static type field,
 * which getType reports; setDatabase can set that field too, but the next getDatabase call
 * replaces it.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

public class Factory {

    // enum to denote data storage types
    public enum TYPE {
        RAM, QUESTDB, MAPDB, LMDB
    }

    /**
     * QUESTDB until setDatabase or getDatabase changes it; the field is static, so one value is
     * shared by all callers.
     */
    private static TYPE type = TYPE.QUESTDB;

    public static void setDatabase(TYPE type) {
        Factory.type = type;
    }

    public static TYPE getType() {
        return type;
    }

    public static Database getDatabase(String name) {
        Database db = null;

        // Setting 1 builds QuestDatabase, 2 MapDBDatabase, 3 LMDBDatabase; any other value, such
        // as 0, falls to RAMDatabase.
        switch (GUISettingsManager.getInt("database.use")) {
            case 1:
                type = TYPE.QUESTDB;
                db = new QuestDatabase(name);
                break;
            case 2:
                type = TYPE.MAPDB;
                db = new MapDBDatabase(name);
                break;
            case 3:
                type = TYPE.LMDB;
                db = new LMDBDatabase(name);
                break;
            default:
                type = TYPE.RAM;
                db = new RAMDatabase(name);
        }

        return db;

    }

    public static String getDatabaseDir() {
        String databaseFolder = GUISettingsManager.getPath("database.dir");
        // Falls back to the relative folder "resources/corpora" when the setting is absent.
        return (databaseFolder != null) ? databaseFolder : "resources/corpora";
    }

    /**
     * Finds the names of each folder in the corpora directory
     *
     * @return List of the database names (also is the folder names)
     */
    public static List<String> getDatabaseNames() {
        // On an IOException the result is null rather than an empty list, so callers must check
        // for null.
        try {
            return _getDatabaseNames();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> _getDatabaseNames() throws IOException {
        // Scans the folder given by database.dir, or resources/corpora when it is not set.
        String databaseFolder = getDatabaseDir();

        // Depth 1 visits the folder itself and its direct entries only; the stream is closed by
        // try-with-resources.
        try (Stream<Path> walk = Files.walk(Paths.get(databaseFolder), 1)) {

            final String path = Paths.get(databaseFolder).toString();
            // Keeps only directories, drops the root folder by a case-insensitive path match, and
            // drops any path whose full string, parent folders included, contains "jdbc" or
            // ".csv"; a folder named "mycorpus.csv" is therefore not listed.
            return walk.filter(Files::isDirectory).filter(e -> !e.toString().equalsIgnoreCase(path))
                    .filter(e -> !e.toString().contains("jdbc")).filter(e -> !e.toString().contains(".csv"))
                    .map(e -> e.getFileName().toString()).collect(Collectors.toList());

        }
    }

}
