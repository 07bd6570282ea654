package uk.ac.obtero.cass.lancsbox;

import com.esotericsoftware.minlog.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Stack;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.Encryption;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.load.SaveConfig;

/**
 * FIleIO can be used for utility and system-agnostic IO operations.
 *
 */
public class FileIO {

    /**
     * A delimiter to use for searches in a file.
     */
    private static final String SEARCHES_SEP = "[\\t]";

    /**
     * A map for replacing any special characters from file paths.
     */
    private static final HashMap<String, String> PATH_REPLACEMENTS;

    static {
        // Keys are plain substrings for String.replace, not regexes, so "." and "*" need no
        // escaping. Path separators are not mapped, so directory structure is kept.
        PATH_REPLACEMENTS = new HashMap<>();
        PATH_REPLACEMENTS.put(".", "dot");
        PATH_REPLACEMENTS.put(":", "cln");
        PATH_REPLACEMENTS.put("*", "ast");
        PATH_REPLACEMENTS.put("?", "qmk");
        PATH_REPLACEMENTS.put("\"", "dqt");
        PATH_REPLACEMENTS.put("<", "ltn");
        PATH_REPLACEMENTS.put(">", "gtn");
        PATH_REPLACEMENTS.put("|", "ppe");
    }

    /**
     * Count the number of lines in a file.
     *
     * @param file The file to count.
     * @return A total number of lines in the file.
     */
    public static int countLines(File file) {
        try (Stream<String> lines = Files.lines(file.toPath())) {
            // Failure returns 0, the same as an empty file. Files.lines decodes as UTF-8.
            return (int) lines.count();
        } catch (Exception ex) {
            Log.error("couldn't count the lines in the file: " + file.getName(), ex);
            return 0;
        }
    }

    /**
     * Open a file for reading.
     *
     * @param file A file to open.
     * @return A Scanner for file contents.
     */
    public static Scanner open(File file) {
        try {
            // UTF-8 is used regardless of the platform default. Failure returns null, so callers
            // must check the result.
            Scanner scanner = new Scanner(file, "UTF-8");
            return scanner;
        } catch (Exception ex) {
            Log.error("couldn't open file " + file.getName(), ex);
            return null;
        }
    }

    /**
     * Open a file for reading, using Tika to remove any formating from the text.
     *
     * @param file A file to open.
     * @return A Scanner for file contents.
     */
    public static Scanner openTika(File file, boolean executeScripts) {

        Scanner in = null;

        try (InputStream stream = new FileInputStream(file)) {
            Parser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();

            // ".xml" files skip auto-detection and go through the HTML parser.
            if (file.getName().toLowerCase().endsWith(".xml")) {
                parser = new HtmlParser();
            }

            // A limit of -1 lifts BodyContentHandler's default character cap, so long documents
            // are not truncated.
            BodyContentHandler body = new BodyContentHandler(-1);
            Metadata meta = new Metadata();

            parser.parse(stream, body, meta, context);

            in = new Scanner(body.toString());

            /**
             * If there are no words in the scanner, but the file
             * isn't empty, then use a normal scanner.
             */
            if (!in.hasNext() && file.length() > 0) {
                in = FileIO.open(file);
            }

        } catch (Exception ex) {
            Log.error("couldn't open file " + file.getName(), ex);
        }

        // This is null when parsing threw before a Scanner was built.
        return in;
    }

    /**
     * Close a scanner.
     *
     * @param scanner A Scanner to close.
     */
    public static void close(Scanner scanner) {
        try {
            scanner.close();
        } catch (Exception ex) {
            Log.error("couldn't close a file.", ex);
        }
    }

    /**
     * Open a file for writing.
     *
     * @param file A file to open.
     * @return A BufferedWriter for writing to.
     */
    public static BufferedWriter openWriter(File file) {
        try {
            // FileWriter uses the platform default charset, unlike writeLines, which always writes
            // UTF-8.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            return writer;
        } catch (Exception ex) {
            Log.error("couldn't open file " + file.getName(), ex);
            return null;
        }
    }

    /**
     * Close a writer.
     *
     * @param writer A writer to close.
     */
    public static void closeWriter(BufferedWriter writer) {
        try {
            writer.close();
        } catch (Exception ex) {
            Log.error("couldn't close a file.", ex);
        }
    }

    /**
     * Write to a file (creates a new file if necessary).
     * @param path The file to write.
     * @param text The content to write.
     */
    public static void write(String path, String text) {
        File file = new File(path);

        FileIO.ensureDirectoryExists(file.getParent());

        BufferedWriter out = null;
        if (file != null) {
            try {
                // This writes UTF-8 and replaces any existing content.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                        StandardCharsets.UTF_8));
                out.write(text);
            } catch (Exception ex) {
                Log.error("couldn't write to a file.", ex);
            } finally {
                try {
                    out.close();
                } catch (Exception ex) {
                    Log.error("couldn't close a file.", ex);
                }
            }
        }
    }

    /**
     * Write lines of text to a file.
     *
     * @param path The file to write.
     * @param lines An arraylist of lines of text.
     */
    public static void writeLines(String path, ArrayList<String> lines) {
        File file = new File(path);

        FileIO.ensureDirectoryExists(file.getParent());

        OutputStreamWriter out = null;
        if (file != null) {
            try {
                out = new OutputStreamWriter(new FileOutputStream(file),
                        StandardCharsets.UTF_8);
                for (String line : lines) {
                    out.write(line);
                    // Every line, including the last, is followed by ObteroBox.NEWLINE.
                    out.write(ObteroBox.NEWLINE);
                }
            } catch (Exception ex) {
                Log.error("couldn't write to a file.", ex);
            } finally {
                try {
                    out.close();
                } catch (Exception ex) {
                    Log.error("couldn't close a file.", ex);
                }
            }
        }
    }

    /**
     * Read a list of lines from a text file.
     *
     * @param path The file to read.
     * @param delimiter The delimiter which defines the end of a line.
     * @return An arraylist with one entry per line.
     */
    public static ArrayList<String> readLines(String path, String delimiter) {
        ArrayList<String> lines = new ArrayList<>();
        File file = new File(path);
        Scanner sc = null;
        if (file != null) {
            try {
                sc = open(file);
                sc.useDelimiter(delimiter);
                while (sc.hasNext()) {
                    lines.add(sc.next());
                }
                close(sc);
            } catch (Exception ex) {
                Log.error("couldn't read a file.", ex);
            } finally {
                if (sc != null) {
                    close(sc);
                }
            }
        }
        return lines;
    }

    /**
     * Read a file into a string.
     * @param path The file to read.
     * @return The file contents as a string.
     */
    public static String read(String path) {
        StringBuilder text = new StringBuilder();
        File file = new File(path);
        Scanner sc = null;
        if (file != null) {
            try {
                sc = open(file);
                while (sc.hasNextLine()) {
                    text.append(sc.nextLine());
                    // nextLine strips CR/LF, so every line, including the last, ends in a single
                    // '\n'.
                    text.append('\n');
                }
                close(sc);
            } catch (Exception ex) {
                Log.error("couldn't read to a file.", ex);
            } finally {
                if (sc != null) {
                    close(sc);
                }
            }
        }
        return text.toString();
    }

    /**
     * Read a list file containing a list of search terms.
     *
     * @param path The file to read.
     * @return A map of search names and SearchTerm models.
     */
    public static HashMap<String, SearchTerm> readSearches(File path) {

        HashMap<String, SearchTerm> searches = new HashMap<>();

        // This accepts both CRLF and LF line endings.
        ArrayList<String> lines
                = FileIO.readLines(path.getAbsolutePath(), "[\\r]{0,1}\\n");

        for (String line : lines) {
            // A limit of -1 keeps trailing empty fields. "n\tq\t\t" yields 4 parts, so the column
            // positions stay fixed. The column order is name, query, headword, POS, user.
            String parts[] = line.split(SEARCHES_SEP, -1);

            String name = "";
            String text = "";
            String pos = "";
            String head = "";
            String user = "";

            // A single column serves as both the name and the query. Lines with an empty name,
            // such as blank lines, are dropped. A repeated name replaces the earlier entry.
            if (parts.length == 1) {
                // this is just a list of search terms (default search)
                name = parts[0].trim();
                text = parts[0].trim();
            } else {
                if (parts.length >= 2) {
                    name = parts[0].trim();
                    text = parts[1].trim();
                }
                if (parts.length >= 3) {
                    head = parts[2].trim();
                }
                if (parts.length >= 4) {
                    pos = parts[3].trim();
                }
                if (parts.length > 4) {
                    user = parts[4].trim();
                }
            }

            if (!name.isEmpty()) {
                SearchTerm term = new SearchTerm(text, head, pos, user);
                searches.put(name, term);
            }
        }

        // This also fires when the file could not be read, since readLines then returns an empty
        // list.
        if (searches.isEmpty()) {
            GUIUtils.showWarning("No valid searches could be found in "
                    + path.getName() + ".");
        }

        return searches;
    }

    /**
     * Write a corpus as plaintext.
     *
     * @param corpus The corpus to save.
     * @param saveConfig The corpus saving configuration.
     * @param outputFolder The folder to save to.
     */
    public static void writeCorpus(Corpus corpus, SaveConfig saveConfig,
            File outputFolder) {

        // Restricted corpora are never exported, and no folder is created for them.
        if (corpus.isRestrictedAccess()) {
            return;
        }

        // create the folder if it doesn't exist
        outputFolder.mkdirs();

        ProgressListener progress = GUIUtils.status;
        progress.setMessage("Exporting corpus.");
        // The scale is the corpus token total, and it is incremented once per token across all
        // files.
        progress.setProgressScale(corpus.getFrequencyList(
                Corpus.FL.TOKEN).n());
        progress.setProgress(0);

        for (CorpusFile corpusFile : corpus.getFiles()) {

            // The last extension is swapped for ".txt", so "a.xml" becomes "a.txt". The name may
            // lack a '.', in which case ".txt" is simply appended. "a.xml" and "a.txt" map to the
            // same output file.
            String outFile = outputFolder.getAbsolutePath()
                    + ObteroBox.SEP
                    + (corpusFile.getName().lastIndexOf('.') < 0 ? corpusFile.getName()
                            : corpusFile.getName().substring(0,
                            corpusFile.getName().lastIndexOf('.')))
                    + ".txt";

            StringBuilder text = new StringBuilder();

            // getLastIndex is inclusive.
            for (int i = corpusFile.getFirstIndex(); i <= corpusFile.getLastIndex(); i++) {
                Token token = corpus.getToken(i);
                if (saveConfig.getDirection() == SaveConfig.DIRECTION.HORIZONTAL) {
                    // first, get the token with punctuation
                    String before = token.toPunctuatedString();
                    // then strip out any line breaks
                    String after = before.replaceAll("[\\r]{0,1}\\n", "");
                    text.append(after);
                    if (saveConfig.isIncludePos()) {
                        text.append("_");
                        text.append(token.getPos());
                    }
                    if (saveConfig.isIncludeHeadword()) {
                        text.append("{");
                        text.append(token.getLemma());
                        text.append("}");
                    }
                    // Horizontal output adds user tags only for user-tagged corpora. Vertical
                    // output writes the column whenever it is requested.
                    if (saveConfig.isIncludeUser() && corpus.isUserTagged()) {
                        text.append("::");
                        text.append(token.getCustomTags());
                    }
                    // A token whose punctuated form held a line break is followed by NEWLINE after
                    // its tags. Paragraph breaks survive while each tag stays attached to its
                    // token.
                    if (!before.equals(after)) {
                        text.append(ObteroBox.NEWLINE);
                    }
                    text.append(" ");
                } else if (saveConfig.getDirection() == SaveConfig.DIRECTION.VERTICAL) {
                    text.append(token.toPunctuatedString().replaceAll("[\\r]{0,1}\\n", ""));
                    if (saveConfig.isIncludePos()) {
                        text.append("\t");
                        text.append(token.getPos());
                    }
                    if (saveConfig.isIncludeHeadword()) {
                        text.append("\t");
                        text.append(token.getLemma());
                    }
                    if (saveConfig.isIncludeUser()) {
                        text.append("\t");
                        text.append(token.getCustomTags());
                    }
                    text.append(ObteroBox.NEWLINE);
                }

                progress.incrementProgress();
            }

            write(outFile, text.toString());
        }

        progress.setMessage("done");
    }

    /**
     * Ensure a directory exists, creating it if it's missing.
     *
     * @param directoryPath A path to the directory to check / create.
     */
    public static void ensureDirectoryExists(String directoryPath) {
        File dir = new File(directoryPath);
        // mkdirs also creates missing parents and returns false without error when the folder
        // already exists.
        dir.mkdirs(); // potentially needs try/catch as sometimes triggers NPEs
    }

    /**
     * Ensure a file path name will work across operating systems.
     * @param path The file path to format.
     * @return An OS-agnostic file path.
     */
    public static String multiOSpath(String path) {

        int colonIndex = path.indexOf(":");
        int firstSlash = path.indexOf("\\");
        int lastDot = path.lastIndexOf(".");

        String prefix = "";
        // lastDot is taken over the whole path, and a dot at index 0 counts as part of the body.
        // So ".cfg" keeps no separate extension.
        String body = lastDot > 0 ? path.substring(0, lastDot) : path;
        String extension = lastDot > 0 ? path.substring(lastDot) : "";

        // A prefix is split off only when a colon comes before the first backslash, as in a
        // Windows drive. That keeps the drive colon from being rewritten. For example,
        // "C:\data\a.b.txt" gives prefix "C:\", body "data\a.b" and extension ".txt", and the
        // result is "C:\data\adotb.txt".
        if (colonIndex > 0 && firstSlash > 0 && firstSlash > colonIndex) {
            prefix = body.substring(0, (firstSlash + 1));
            body = body.substring(firstSlash + 1);
        }

        String clean = body;

        // The replacement strings contain none of the keys, so HashMap iteration order cannot
        // change the result.
        for (String find : FileIO.PATH_REPLACEMENTS.keySet()) {
            String replace = FileIO.PATH_REPLACEMENTS.get(find);
            clean = clean.replace(find, replace);
        }

        return prefix + clean + extension;
    }

    /**
     * Ensure a file path name will work across operating systems.
     * @param file The file path to format.
     * @return An OS-agnostic file path.
     */
    public static File multiOSpath(File file) {
        // Only the file's own name is cleaned; the folders are kept as they are.
        return new File(file.getAbsoluteFile().getParentFile(), FileIO.multiOSpath(file.getName()));
    }

    /**
     * Ensure a file ends with a given extension.
     *
     * @param file A File to check.
     * @param extension A required suffix.
     * @return A File which definitely ends with the required extension.
     */
    public static File ensureExtension(File file, String extension) {
        if (!file.getName().matches(".*\\." + extension + "$")) {
            file = new File(file.getAbsolutePath() + "." + extension);
        }
        return file;
    }

    /**
     * Delete files from a folder. Optionally, include the root folder.
     * @param rootFolder The folder to delete.
     * @param deleteRoot Should the actual folder also be deleted?
     */
    public static void deleteFiles (File rootFolder, boolean deleteRoot) {

        Stack<File> folders = new Stack<>();
        folders.push(rootFolder);

        // Folders are stacked as they are found, so children pop before their parents. Each folder
        // is therefore already empty when delete runs, and the root, pushed first, goes last.
        Stack<File> deleteLater = new Stack<>();
        if (deleteRoot) {
            deleteLater.push(rootFolder);
        }

        while (!folders.empty()) {
            File folder = folders.pop();
            File[] files = folder.listFiles();
            for (File each : files) {
                if (each.isDirectory()) {
                    folders.push(each);
                    deleteLater.push(each);
                } else {
                    each.delete();
                }
            }
        }

        while (!deleteLater.empty()) {
            File folder = deleteLater.pop();
            folder.delete();
        }

    }

    /**
     * Serialize an object.
     *
     * @param path The path to save the object.
     * @param obj The object to serialize.
     */
    public static final void serialize(String path, Object obj) {

        FileOutputStream fout = null;
        ObjectOutputStream out = null;

        try {
            fout = new FileOutputStream(path);
            out = new ObjectOutputStream(fout);
            // Writes Java serialization, so obj and everything it references must be Serializable.
            // Errors are logged, not thrown.
            out.writeObject(obj);
            out.close();
        } catch (IOException ex) {
            Log.error("error saving " + path, ex);
        }
    }

    /**
     * Retrieve a serialized object.
     *
     * @param path The path of the object to load.
     * @return The object.
     */
    public static final Object deserialize(String path) {

        FileInputStream fin = null;
        ObjectInputStream in = null;

        Object loaded = null;

        try {
            fin = new FileInputStream(path);
            in = new ObjectInputStream(fin);
            // Any I/O or class-resolution failure leaves the result null.
            loaded = in.readObject();
            in.close();
        } catch (IOException | ClassNotFoundException ex) {
            Log.error("error loading " + path, ex);
        }

        return loaded;
    }

    /**
     * Given a folder of text files, encrypt them and save them to
     * a second folder. The encrypted files will have the extension
     * "enc" appended to them (e.g. file.txt would become file.txt.enc).
     *
     * @param inFolder The file path to the input folder.
     * @param outFolder The file path to the output folder.
     */
    public static final void encrypt(String inFolder, String outFolder) {

        File in = new File(inFolder);

        // An invalid folder is only logged. Nothing is thrown to the caller.
        if (!in.exists() || !in.isDirectory()) {
            Log.info("The given folder was not a valid directory: " + in);
        } else {
            FileIO.ensureDirectoryExists(outFolder);
            // Only direct entries are processed, with no recursion into subfolders.
            for (File each : in.listFiles()) {
                encryptFile(each, outFolder);
            }
            Log.info("Encryption complete.");
        }
    }

    /**
     * Given a single text file, encrypt it, and save it to
     * a second folder. The encrypted file will have the extension
     * "enc" appended to it (e.g. file.txt.enc).
     *
     * @param file The file to encrypt.
     * @param outFolder The output folder to save the encrypted file to.
     */
    public static void encryptFile(File file, String outFolder) {

        Log.info("Encrypting " + file.getName());

        ArrayList<String> encrypted = new ArrayList<>();

        Scanner input = FileIO.open(file);
        if (input == null) {
            return;
        }
        input.useDelimiter("[\\r]{0,1}\\n");
        while (input.hasNext()) {
            String line = input.next();
            // Blank lines are dropped, so the output may have fewer lines than the input. Each
            // kept line is encrypted on its own and written one per line.
            if (!line.trim().isEmpty()) {
                encrypted.add(Encryption.encrypt(line));
            }
        }
        FileIO.close(input);

        // The original extension is kept, so "a.txt" becomes "a.txt.enc".
        String outFile = outFolder + ObteroBox.SEP
                + file.getName() + ".enc";

        writeLines(outFile, encrypted);
    }

    /**
     * Unzip a set of files from a zip archive.
     * @param zipFolder The zip archive to unzip.
     * @return A list of files that have been extracted.
     */
    public static ArrayList<File> unzip (File zipFolder) {

        ArrayList<File> unzipped = new ArrayList<>();

        try(
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipFolder));
        )
        {
            byte[] buffer = new byte[1024];
            ZipEntry zipped = in.getNextEntry();
            // Every ".zip" in the path is removed, not only the suffix. "/x/data.zip" extracts
            // into "/x/data" beside the archive.
            String outFolder = zipFolder.getAbsolutePath().replace(".zip", "");
            FileIO.ensureDirectoryExists(outFolder);
            String outFolderPath = new File(outFolder).getCanonicalPath() + File.separator;
            while (zipped != null) {
                if (!zipped.isDirectory()) {
                    GUIUtils.status.setMessage("Unzipping " + zipped.getName());
                    // Nested entries are flattened into one folder, so "docs/a.txt" becomes
                    // "docs_a.txt". Two entries that flatten to the same name write the same file,
                    // and the later one wins.
                    String filename = zipped.getName().replace("/", "_");
                    File outFile = new File(outFolder + ObteroBox.SEP + filename);
                    // Entry names are resolved through canonical paths, so a name that climbs out
                    // with ".." components is skipped rather than written. The trailing separator
                    // on outFolderPath keeps a sibling folder such as "data2" from passing as a
                    // prefix match for "data".
                    if (!outFile.getCanonicalPath().startsWith(outFolderPath)) {
                        Log.warn("Skipping entry outside the output folder: " + zipped.getName());
                    } else {
                        FileOutputStream out = new FileOutputStream(outFile);
                        int bytesRead;
                        // read returns -1 at the end of the current entry, so this copies exactly
                        // one entry before getNextEntry moves on.
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                        out.close();
                        unzipped.add(outFile);
                    }
                }
                zipped = in.getNextEntry();
            }
        } catch (IOException ex) {
            Log.error("Error extracting files from " + zipFolder.getName(), ex);
        }

        return unzipped;
    }
    
    public static synchronized void appendLogEntry(Path logFilePath, String content) {
    	try {
			// CREATE plus APPEND makes the file on the first call and adds to it afterwards. No
			// newline is added, so content must carry its own. synchronized keeps threads in this
			// JVM from interleaving writes.
			Files.write(logFilePath, content.getBytes(), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
		} catch (IOException e) {
			Log.error("Problem when writing into the log file " + logFilePath, e);			
		}
    }
}
