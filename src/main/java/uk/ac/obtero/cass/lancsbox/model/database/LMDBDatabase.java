/*
 * Stores a corpus in an LMDB environment holding four named stores: tokens under consecutive
 * integer ids, one serialized row per corpus file under sequential integer keys, corpus settings
 * as text pairs, and part-of-speech category pairs. Each file's token, lemma and POS frequency
 * lists are written as separate serialized files in a Frequencies directory beside the
 * environment. The constructor must run first, since it opens the environment and stores and
 * starts the token id counter that addTokens advances. saveSettings, saveCorpusFile and addTokens
 * write records that loadExistingCorpus and getTokens read back. Most failures are logged and
 * swallowed, leaving null or partly filled results, while addTokens rethrows.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.lmdbjava.Cursor;
import org.lmdbjava.CursorIterator;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.EnvFlags;
import org.lmdbjava.KeyRange;
import org.lmdbjava.Txn;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

public class LMDBDatabase extends Database {

    /**
     * Directory holding the serialized frequency lists, set by the constructor; it stays null if
     * opening fails before that step.
     */
    private String frequencyListPath = null;
    
    /**
     * Boolean settings are written with Boolean.toString, so a stored flag reads back as true only
     * when its text equals this exactly.
     */
    private static final String TRUE = "true";
    
    /**
     * Passed to setMapSize, so the environment as a whole, across all four stores, is capped at
     * 1,000,000,000 bytes and LMDB rejects writes past that size.
     */
    private static final int DB_MAX_SIZE = 1000000000;

    private static final String TOKENS = ("token_store");
    private static final String FILES = ("corpus_files_store");
    private static final String SETTINGS = ("corpus_settings_store");
    private static final String CATEGORIES = ("pos_categories_store");

    /**
     * Keys of the settings store; saveSettings writes one text value under each of them and
     * loadExistingCorpus reads each one back.
     */
    private static final String S_NAME = "NAME";
    private static final String S_SPLIT_CHARS = "WORDSPLITCHARS";
    private static final String S_PUNC_CHARS = "PUNCTUATIONCHARS";
    private static final String S_STOP_PUNC = "STOPPUNCTUATION";
    private static final String S_HAS_HEADWORD = "LEMMAHASHEADWORD";
    private static final String S_HAS_POS = "LEMMAHASPOS";
    private static final String S_TREE_TAGGED = "ISTREETAGGED";
    private static final String S_USER_TAGGED = "ISUSERTAGGED";
    private static final String S_RESTRICTED_ACCESS = "ISRESTRICTEDACCESS";
    private static final String S_LANG = "LANGUAGE";
    private static final String S_FORMAT = "FORMAT";

    /**
     * Owns the four store handles below, which must not be used once it is closed.
     */
    private Env<ByteBuffer> database = null;
    private Dbi<ByteBuffer> tokens = null;
    private Dbi<ByteBuffer> files = null;
    private Dbi<ByteBuffer> settings = null;
    private Dbi<ByteBuffer> categories = null;

    public LMDBDatabase(String name) {

        super(name);

        try {

            String dbPath = Database.getDatabasePath(name);
            FileIO.ensureDirectoryExists(dbPath);

            File dbFile = new File(dbPath);

            // MDB_NOTLS detaches read transactions from threads, and MDB_NOLOCK turns off LMDB's
            // own locking, so concurrent writers must be kept apart by callers.
            EnvFlags[] flags = {EnvFlags.MDB_NOTLS, EnvFlags.MDB_NOLOCK};
            Env.Builder<ByteBuffer> environment = Env.create();

            environment = environment.setMapSize(DB_MAX_SIZE);
            // Must be at least the number of named stores opened below, which is four.
            environment = environment.setMaxDbs(4);

            database = environment.open(dbFile, flags);

            tokens = database.openDbi(TOKENS, DbiFlags.MDB_CREATE);
            // File rows may hold duplicate values per key here, though saveCorpusFile always
            // writes a fresh key.
            files = database.openDbi(FILES, DbiFlags.MDB_CREATE, DbiFlags.MDB_DUPSORT);
            settings = database.openDbi(SETTINGS, DbiFlags.MDB_CREATE);
            categories = database.openDbi(CATEGORIES, DbiFlags.MDB_CREATE);

            // Frequency lists sit in their own subdirectory of the database path, one file per
            // list name.
            frequencyListPath = dbPath + ObteroBox.SEP + "Frequencies";
            FileIO.ensureDirectoryExists(frequencyListPath);

            // Token ids start at 1, so the first token's prev link of 0 points to no stored entry.
            tokenCount = 1;

        } catch (Exception ex) {

            Log.error("Couldn't connect to database: " + name, ex);

        }

    }

    @Override
    public Corpus loadExistingCorpus(ProgressListener listener) {

        Corpus loaded = null;

        try (Txn<ByteBuffer> trans = database.txnRead();) {

            // One key buffer is reused for every setting; clear resets its position and limit
            // before the next put, and flip exposes just the written bytes.
            ByteBuffer key = ByteBuffer.allocateDirect(database.getMaxKeySize());
            key.put(S_NAME.getBytes()).flip();
            // A missing setting returns null, so the capacity call below throws and the whole load
            // ends with a null corpus.
            ByteBuffer val = settings.get(trans, key);

            // The value buffer's capacity is taken as the stored value's length when copying it
            // out.
            byte[] bytes = new byte[val.capacity()];
            val.get(bytes);

            String corpusName = new String(bytes);

            key.clear();

            key.put(S_LANG.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            String lang = new String(bytes);

            key.clear();

            key.put(S_FORMAT.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            String format = new String(bytes);

            key.clear();

            key.put(S_HAS_HEADWORD.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            boolean headword = new String(bytes).equals(TRUE);

            key.clear();

            key.put(S_HAS_POS.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            boolean pos = new String(bytes).equals(TRUE);

            key.clear();

            key.put(S_PUNC_CHARS.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            String punc = new String(bytes);

            key.clear();

            key.put(S_STOP_PUNC.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            String stop = new String(bytes);

            key.clear();

            key.put(S_SPLIT_CHARS.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            String split = new String(bytes);

            key.clear();

            key.put(S_TREE_TAGGED.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            boolean treeTagged = new String(bytes).equals(TRUE);

            key.clear();

            key.put(S_USER_TAGGED.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            boolean userTagged = new String(bytes).equals(TRUE);
            key.clear();

            key.put(S_RESTRICTED_ACCESS.getBytes()).flip();
            val = settings.get(trans, key);

            bytes = new byte[val.capacity()];
            val.get(bytes);

            boolean isRestrictedAccess = new String(bytes).equals(TRUE);

            key.clear();

            ArrayList<CorpusFile> corpusFiles = new ArrayList<>();

            KeyRange<ByteBuffer> keyRange = KeyRange.all();

            // File rows come back in key order; saveCorpusFile writes big-endian ints, whose byte
            // order matches numeric order, so files load in the order they were saved (key 1 is 00
            // 00 00 01 and sorts before key 256, which is 00 00 01 00).
            try (CursorIterator<ByteBuffer> fileIterator = files.iterate(trans, keyRange)) {
                while (fileIterator.hasNext()) {
                    final CursorIterator.KeyVal<ByteBuffer> next = fileIterator.next();

                    bytes = new byte[next.val().capacity()];
                    next.val().get(bytes);

                    CorpusFilesRow row = SerializationUtils.deserialize(bytes);

                    String filename = row.getName();

                    // The three list names here must match those used by saveCorpusFile: the bare
                    // file name, then with _lemma and _POS appended.
                    FrequencyList<String> fl = loadFrequencyList(filename);

                    FrequencyList<String> lemmaFl = loadFrequencyList(filename + "_lemma");

                    FrequencyList<String> posFl = loadFrequencyList(filename + "_POS");

                    // The row's first and last token ids give the file's span in the token store.
                    Range range = new Range(row.getFirstIndex(), row.getLastIndex());

                    boolean isXml = row.getIsXml();

                    CorpusFile file = new CorpusFile(filename, fl, lemmaFl, posFl, range, treeTagged);

                    file.setIsXml(isXml);
                    file.setIsUserTagged(row.getIsUserTagged());
                    corpusFiles.add(file);
                }

                if (listener != null) {
                    listener.incrementProgress();
                }
            }

            // Each category entry's key is the category name and its value is the text stored with
            // it by saveSettings.
            HashMap<String, String> posCats = new HashMap<>();

            try (CursorIterator<ByteBuffer> categoryIterator = categories.iterate(trans, keyRange)) {
                while (categoryIterator.hasNext()) {
                    final CursorIterator.KeyVal<ByteBuffer> next = categoryIterator.next();

                    bytes = new byte[next.key().capacity()];
                    next.key().get(bytes);

                    String cat = new String(bytes);

                    bytes = new byte[next.val().capacity()];
                    next.val().get(bytes);

                    String regex = new String(bytes);

                    posCats.put(cat, regex);
                }
            }

            loaded = new Corpus(corpusName, corpusFiles);
            loaded.setIsLemmaHasHeadword(headword);
            loaded.setIsLemmaHasPos(pos);
            loaded.setDatabase(this);
            loaded.setPunctuationChars(punc);
            loaded.setStopPunc(stop);
            loaded.setWordSplitChars(split);
            loaded.setIsTreeTagged(treeTagged);
            loaded.setIsUserTagged(userTagged);
            loaded.setLanguage(lang);
            loaded.setPosCategories(posCats);
            loaded.setIsRestrictedAccess(isRestrictedAccess);
            
        } catch (Exception ex) {

            Log.error("There was a problem loading a corpus from the database: " + ex);

        }

        return loaded;

    }

    @Override
    public void saveSettings(Corpus corpus) {

        // Settings and categories are written in two separate transactions, so a failure in the
        // first still lets the categories be saved.
        try (Txn<ByteBuffer> transaction = database.txnWrite()) {

            ByteBuffer key = ByteBuffer.allocateDirect(database.getMaxKeySize());
            // The value buffer is only the maximum key size, so a setting whose text is longer
            // overflows it; the exception skips the commit and none of these settings are stored.
            ByteBuffer val = ByteBuffer.allocateDirect(database.getMaxKeySize());

            // The settings store has no duplicate flag, so each put replaces any earlier value
            // under the same key.
            Cursor<ByteBuffer> out = settings.openCursor(transaction);

            key.put(S_FORMAT.getBytes()).flip();
            val.put(corpus.getFormat().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_HAS_HEADWORD.getBytes()).flip();
            val.put(Boolean.toString(corpus.isLemmaHasHeadword()).getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_HAS_POS.getBytes()).flip();
            val.put(Boolean.toString(corpus.isLemmaHasPos()).getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_LANG.getBytes()).flip();
            val.put(corpus.getLanguage().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_NAME.getBytes()).flip();
            val.put(corpus.getName().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_PUNC_CHARS.getBytes()).flip();
            val.put(corpus.getPunctuationChars().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_STOP_PUNC.getBytes()).flip();
            val.put(corpus.getStopPunc().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_SPLIT_CHARS.getBytes()).flip();
            val.put(corpus.getWordSplitChars().getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_TREE_TAGGED.getBytes()).flip();
            val.put(Boolean.toString(corpus.isTreeTagged()).getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            key.put(S_USER_TAGGED.getBytes()).flip();
            val.put(Boolean.toString(corpus.isUserTagged()).getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();
            
            key.put(S_RESTRICTED_ACCESS.getBytes()).flip();
            val.put(Boolean.toString(corpus.isRestrictedAccess()).getBytes()).flip();
            out.put(key, val);
            key.clear();
            val.clear();

            transaction.commit();

        } catch (Exception ex) {

            Log.error("There was a problem writing to the database: " + ex);

        }

        // Categories are only added or overwritten; a category in the store that is missing from
        // the corpus map is left in place.
        try (Txn<ByteBuffer> transaction = database.txnWrite()) {

            ByteBuffer key = ByteBuffer.allocateDirect(database.getMaxKeySize());
            ByteBuffer val = ByteBuffer.allocateDirect(database.getMaxKeySize());

            Cursor<ByteBuffer> out = categories.openCursor(transaction);

            Map<String, String> cats = corpus.getPosCategories();

            for (String keyString : cats.keySet()) {

                key.put(keyString.getBytes()).flip();
                val.put(cats.get(keyString).getBytes()).flip();
                out.put(key, val);
                key.clear();
                val.clear();

            }

            transaction.commit();

        } catch (Exception ex) {

            Log.error("There was a problem writing to the database: " + ex);

        }

    }

    @Override
    public void delete() {

        Database.deleteGeneric(name);

    }

    @Override
    public void saveCorpusFile(CorpusFile file) {

        try (Txn<ByteBuffer> transaction = database.txnWrite();) {

            ByteBuffer key = ByteBuffer.allocateDirect(database.getMaxKeySize());
            ByteBuffer val = ByteBuffer.allocateDirect(database.getMaxKeySize());

            Cursor<ByteBuffer> out = files.openCursor(transaction);

            int last = 0;

            // New rows take the next key after the highest stored one, or 0 when the store is
            // empty; with keys 0, 1 and 2 present the new row gets key 3.
            if (out.last()) {

                last = out.key().getInt();

                last++;
            }

            // The row keeps only the file's name, token id span and flags; its frequency lists are
            // written to files instead.
            CorpusFilesRow row = new CorpusFilesRow(file.getName(), file.getFirstIndex(), file.getLastIndex(), file.isXml(), file.isUserTagged());

            key.putInt(last).flip();
            // The serialized row must fit in a buffer of the maximum key size or the put is never
            // reached.
            val.put(SerializationUtils.serialize(row)).flip();
            out.put(key, val);

            // The row is committed before the frequency lists are written, so it stays stored even
            // if writing a list throws.
            transaction.commit();

            saveFrequencyList(file.getName(), file.getFrequencyList(Corpus.FL.TOKEN));

            saveFrequencyList(file.getName() + "_lemma", file.getFrequencyList(Corpus.FL.LEMMA));

            saveFrequencyList(file.getName() + "_POS", file.getFrequencyList(Corpus.FL.POS));

        } catch (Exception ex) {

            Log.error("There was a problem writing to the database: " + ex);

        }

    }

    public FrequencyList<String> loadFrequencyList(String filename) {
        String path = frequencyListPath + ObteroBox.SEP + filename;
        // The cast is unchecked; a file holding some other type only fails when its contents are
        // used as strings.
        return (FrequencyList<String>) FileIO.deserialize(path);
    }

    public void saveFrequencyList(String filename, FrequencyList<String> freqList) {
        String path = frequencyListPath + ObteroBox.SEP + filename;
        FileIO.serialize(path, freqList);
    }

    /**
     * Stores one token through addTokens, and the start of the returned range is the id it was
     * given.
     */
    @Override
    public int addToken(Token token) {

        ArrayList<Token> singleAdd = new ArrayList<>();
        singleAdd.add(token);

        return (addTokens(singleAdd).getStart());

    }

    /**
     * Assigns consecutive ids from tokenCount and links each token to its neighbours by id. With
     * tokenCount at 5 and three tokens, they get ids 5, 6 and 7 with prev/next of 4/6, 5/7 and
     * 6/8, the method returns Range(5, 7), and tokenCount ends at 8. An empty list returns
     * Range(start, start - 1).
     */
    @Override
    public Range addTokens(ArrayList<Token> tokens) {
        Txn<ByteBuffer> transaction = null;

        int start = tokenCount;

        try {

            transaction = database.txnWrite();

            ByteBuffer key = ByteBuffer.allocateDirect(database.getMaxKeySize());
            ByteBuffer val = ByteBuffer.allocateDirect(database.getMaxKeySize());

            Cursor<ByteBuffer> out = this.tokens.openCursor(transaction);

            for (Token each : tokens) {

                // The links are set before serializing so the stored copies carry them; the last
                // token's next is the id the following batch will start at.
                each.setNext(tokenCount + 1);
                each.setPrev(tokenCount - 1);

                // Ids are big-endian ints, so the key order in the store follows numeric order,
                // which getTokens relies on for its range scan.
                key.putInt(tokenCount).flip();
                val.put(SerializationUtils.serialize(each)).flip();
                out.put(key, val);

                key.clear();
                val.clear();

                tokenCount++;
            }

            transaction.commit();
        } catch (Exception ex) {
            Log.error("There was a problem writing to the database: " + ex);
            // Closing the uncommitted transaction below drops the tokens written before the
            // failure, so none of the batch is stored.
            tokenCount = start;
            throw new IllegalStateException("There was a problem writing to the database", ex);
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }

        // The range is built from tokenCount after the loop, so it covers exactly the ids this
        // batch used.
        return new Range(start, tokenCount - 1);
    }

    @Override
    public Token[] getTokens(Range range) {
        // The array is sized from the range before reading; if some ids in the range have no
        // entry, the unfilled slots at the end stay null.
        Token[] found = new Token[range.getLength()];
        int index = 0;

        try (Txn<ByteBuffer> trans = database.txnRead()) {

            ByteBuffer start = ByteBuffer.allocateDirect(database.getMaxKeySize());
            start.putInt(range.getStart() - 1).flip();
            ByteBuffer end = ByteBuffer.allocateDirect(database.getMaxKeySize());
            end.putInt(range.getEnd() + 1).flip();
            // KeyRange.open excludes both bounds, so widening each by one makes the scan
            // inclusive: Range(5, 7) becomes open(4, 8) and yields ids 5, 6 and 7.
            KeyRange<ByteBuffer> keyRange = KeyRange.open(start, end);
            try (CursorIterator<ByteBuffer> tokenIterator = tokens.iterate(trans, keyRange)) {

                while (tokenIterator.hasNext()) {

                    final CursorIterator.KeyVal<ByteBuffer> dbToken = tokenIterator.next();

                    byte[] tokenBytes = new byte[dbToken.val().capacity()];
                    dbToken.val().get(tokenBytes);

                    Token token = SerializationUtils.deserialize(tokenBytes);

                    found[index] = token;
                    index++;

                }

            } catch (Exception ex) {
                Log.error("There was a problem reading from the database: " + ex);
            }

        } catch (Exception ex) {
            Log.error("There was a problem reading from the database: " + ex);
        }

        return found;

    }

    @Override
    public void close() {

        // The token store is closed before the environment that owns it. finalize calls this
        // again after Corpus.close, and closing a store of a closed environment crashes the JVM.
        if (!database.isClosed()) {
            tokens.close();
            database.close();
        }

    }
}
