/*
 * Turns a raw search string typed for a corpus into a SearchTerm with four parts: word term,
 * headword, part of speech and user tag. parse picks one of three routes: tab-separated input is
 * read by position, input with a fixed prefix is read as CQL key/value tokens, and anything else
 * is scanned for upper-case smart-search keywords from the corpus language's table. When such
 * keywords are found, the smart-search route rebuilds a tab-separated string and hands it to
 * parseTabSep. The routes read two static fields that parse sets first, so a call that does not
 * come through parse relies on a previous parse for that corpus. correctRawInputSearchStr
 * separately rewrites loosely typed input into tab-separated or CQL form, matching mistyped CQL
 * keys to unit types by string distance.
 */
package uk.ac.obtero.cass.lancsbox.model.SDM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.javatuples.Pair;

import uk.ac.obtero.cass.lancsbox.common.StringDistance;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

public class Parser {
    
    /**
     * Keys a CQL token may carry; headword, hw and lemma are synonyms that all fill the headword
     * part, so the switches below treat them together.
     */
    public enum UnitType {
        word, headword, hw, lemma, pos, tag
    }

    /**
     * Characters counted as quote marks: getSubCQLQueryList toggles its inside-quotes state on
     * each of them, and correctForCQL joins them into one string to strip quotes from values.
     */
    public static final List<Character> doubleQuoteChars = Collections.unmodifiableList(
            Arrays.asList(
                        new Character[] {
                        }
                    )
        );

    /**
     * Upper bound on the parts parseTabSep reads; split with this limit keeps any further tabs
     * inside the fourth part, e.g. "a\tb\tc\td\te" gives a fourth part of "d\te".
     */
    public static final int SEARCHQUERY_UNITS = 4;
    /**
     * A key whose StringDistance to a unit type name is above this value is not treated as a
     * misspelling of that type in correctForCQL.
     */
    public static final int UNITKEY_MINDIST = 2; //used for correcting mistyped CQL keys
    
    /**
     * Corpus of the most recent parse; its headword, POS and user-tag flags decide which parts
     * survive, and checkSmartSearch compares against it with equals, so it must already be set by
     * parse.
     */
    private static Corpus _currentCorpus = null;
    /**
     * Smart-search keyword table for the language of _currentCorpus, looked up by the exact
     * upper-case chunk text and reloaded whenever the corpus changes.
     */
    private static HashMap<String, SearchTerm> _currentSmartSearchKVP = null;
    
    /**
     * Both statics are set before dispatch because every route reads them. The tab test comes
     * first, so a string containing a tab is always read positionally even if it also starts with
     * the CQL prefix.
     */
    public static SearchTerm parse(String rawInputSearchStr, Corpus c) {
        _currentCorpus = c;
        _currentSmartSearchKVP = Languages.getLanguage(c.getLanguageString()).getSearches();
        
        if (rawInputSearchStr.contains("\t"))
            return parseTabSep(rawInputSearchStr);
        else if (rawInputSearchStr.startsWith("") 
                || rawInputSearchStr.startsWith(""))
            return parseCQL(rawInputSearchStr);
        else //regular search, or smart search
            return parseSmartSearch(c, rawInputSearchStr);
    }
    
    /**
     * Missing parts become empty, and a present part is also blanked when the corpus lacks that
     * annotation, e.g. "run\trun\tVERB" on a corpus without POS yields POS "". Only the first part
     * goes through replaceBooleansExp.
     */
    private static SearchTerm parseTabSep(String rawInputSearchStr) {
        String[] bits = rawInputSearchStr.split("\t", SEARCHQUERY_UNITS);

        String term = replaceBooleansExp(bits[0]);
        // Each optional part needs both enough split pieces and the matching corpus flag.
        String headword = bits.length > 1 && _currentCorpus.isLemmaHasHeadword() ? bits[1] : "";
        String POS = bits.length > 2 && _currentCorpus.isLemmaHasPos() ? bits[2] : "";
        String custom =  bits.length > 3 && _currentCorpus.isUserTagged() ? bits[3] : "";
        
        return new SearchTerm(term, headword, POS, custom);
    }
    
    /**
     * After stripping the enclosing delimiters, the string is split into tokens; each token's key
     * is the text before its separator and its value the text after. Parts not named stay empty,
     * and a later token of the same type overwrites an earlier one.
     */
    private static SearchTerm parseCQL(String rawInputSearchStr) {
        String[] kvTokens = rawInputSearchStr.replaceAll("", "").replaceAll("", "").split("");
        
        String term = "", headword = "", POS = "", custom = "";
        
        for (String kvToken : kvTokens) {
            String key = kvToken.substring(0, kvToken.indexOf(""));
            String val = kvToken.substring(kvToken.indexOf("") + 1).replaceAll("", "").replaceAll("", "");
            
            // Enum valueOf matches names exactly and throws IllegalArgumentException for any other
            // key, so an unknown or differently cased key ends the parse here; correctForCQL is
            // where keys are lower-cased and misspellings resolved.
            UnitType type = UnitType.valueOf(key);
            switch (type) {
                case word:
                    term = replaceBooleansExp(val);
                    break;
                case headword:
                case hw:
                case lemma:
                    // A value for any of the three headword synonyms is dropped when the corpus
                    // has no headwords, just as in parseTabSep.
                    headword = _currentCorpus.isLemmaHasHeadword() ? val : "";
                    break;
                case pos:
                    POS = _currentCorpus.isLemmaHasPos() ? val : "";
                    break;
                case tag:
                    custom = _currentCorpus.isUserTagged() ? val : "";
                    break;
            }
        }
              
        return new SearchTerm(term, headword, POS, custom);
    }
    
    /**
     * Returns false for a null corpus without touching the cache. Otherwise the cached table is
     * reloaded if the corpus differs, so a keyword is always checked against the language of the
     * corpus passed in.
     */
    private static boolean checkSmartSearch(String keyToCheck, Corpus c) {
        if (c == null) {
            return false;
        }
        
        if (!_currentCorpus.equals(c)) {
            _currentCorpus = c;
            _currentSmartSearchKVP = Languages.getLanguage(c.getLanguageString()).getSearches();
        }
        
        return _currentSmartSearchKVP.containsKey(keyToCheck);
    }
    
    /**
     * Builds four parallel strings, one slot per chunk, each slot separated by a single space,
     * plus a case-sensitivity flag per slot for each part. Keyword chunks fill their slots from
     * stored fragments; plain words fill only the term slot. If no keyword is found the raw input
     * is treated as an ordinary search.
     */
    private static SearchTerm parseSmartSearch(Corpus c, String rawInputSearch) {
        StringBuilder terms = new StringBuilder(), POS = new StringBuilder(), headwords = new StringBuilder(), userTags = new StringBuilder();
        
        String separator = ""; //switch to " " later
        boolean hasPunctuationRegexTerm = false, hasPunctuationRegexHeadword = false, hasPunctuationRegexPOS = false, hasPunctuationRegexUserTag = false;
        List<Boolean> caseSensitiveTerm = new ArrayList<Boolean>(), caseSensitiveHeadword = new ArrayList<Boolean>(), caseSensitivePOS = new ArrayList<Boolean>(), caseSensitiveUserTag = new ArrayList<Boolean>();
        
        boolean hasSmartSearch = false;
        
        String[] allWordsSplit = rawInputSearch.replaceAll("", " ").split(" ");
        
        List<String> listOfWordsChunks = new ArrayList<String>();
        boolean isPreviousSmartSearchCandidateKeyword = false;
        
        // Runs of consecutive all-upper-case words are merged into one chunk so multi-word
        // keywords can be looked up whole, e.g. "the NP PP cat" gives ["the", "NP PP", "cat"].
        // Words with no letters, such as digits, also equal their upper case and so join such
        // runs.
        for (String rawWord : allWordsSplit) {
            if (rawWord.toUpperCase().equals(rawWord)) {
                //handle case for 2 potential smart search keyword in line (one after another), for example: " NP PP NP NP ..."
                //if 2 keywords appears right after each other (2 consecutive uppercase words) then combine these 2 words into 1 element in list of chunks!
                if (isPreviousSmartSearchCandidateKeyword) {  
                    // Appends the word to the last chunk instead of starting a new one.
                    listOfWordsChunks.set(listOfWordsChunks.size() - 1, listOfWordsChunks.get(listOfWordsChunks.size() - 1) + " " + rawWord);
                }
                else {
                    listOfWordsChunks.add(rawWord);
                }
                isPreviousSmartSearchCandidateKeyword = true;
            }
            else {
                listOfWordsChunks.add(rawWord);
                isPreviousSmartSearchCandidateKeyword = false;
            }
        }
        
        int currentIndex = 0;
        boolean hasReplacedInNext = false;        
        // currentIndex advances only when a chunk is consumed as a keyword or a plain word; a
        // multi-word chunk that misses is shortened in place and re-examined.
        while (currentIndex < listOfWordsChunks.size()) { //processing chunks of text, which may be a smart search keyword, or regular word seperated by whitespace
            String currentChunk = listOfWordsChunks.get(currentIndex);
            String[] wordChunks = currentChunk.split(" ");
            // Both conditions are needed: lower-case words are never looked up, and an upper-case
            // chunk absent from the table falls to the else branch.
            if (currentChunk.toUpperCase().equals(currentChunk) && checkSmartSearch(currentChunk, c)) {
                hasSmartSearch = true;
                // Fragment positions used here are 0 term, 1 headword, 2 POS and 3 user tag. A
                // null fragment leaves an empty slot and a false flag, keeping every part at the
                // same number of slots.
                SearchTermFragment[] smartSTFragments = _currentSmartSearchKVP.get(currentChunk).getSearchTermFragments();
                
                // The case flag for each part is set only when that fragment's term matches a
                // fixed pattern; the punctuation flags accumulate across all keywords of the
                // query.
                terms.append(separator + (smartSTFragments[0] != null ? smartSTFragments[0].getPattern() : ""));
                hasPunctuationRegexTerm |= (smartSTFragments[0] != null && smartSTFragments[0].isPunctuationSearch());
                caseSensitiveTerm.add(smartSTFragments[0] != null && smartSTFragments[0].getTerm().matches(""));
                
                POS.append(separator + (smartSTFragments[2] != null ? smartSTFragments[2].getPattern() : ""));
                hasPunctuationRegexPOS |= (smartSTFragments[2] != null && smartSTFragments[2].isPunctuationSearch());
                caseSensitivePOS.add(smartSTFragments[2] != null && smartSTFragments[2].getTerm().matches(""));
                
                headwords.append(separator + (smartSTFragments[1] != null ? smartSTFragments[1].getPattern() : ""));
                hasPunctuationRegexHeadword |= (smartSTFragments[1] != null && smartSTFragments[1].isPunctuationSearch());
                caseSensitiveHeadword.add(smartSTFragments[1] != null && smartSTFragments[1].getTerm().matches(""));

                userTags.append(separator + (smartSTFragments[3] != null ? smartSTFragments[3].getPattern() : ""));
                hasPunctuationRegexUserTag |= (smartSTFragments[3] != null && smartSTFragments[3].isPunctuationSearch());
                caseSensitiveUserTag.add(smartSTFragments[3] != null && smartSTFragments[3].getTerm().matches(""));
                
                currentIndex++;
                // The next chunk starts without a pending peeled tail.
                hasReplacedInNext = false;
            }
            else {
                //if not a smart search keyword (all-uppercase chunk + existed in database), try taking last word and check with the next
                if (wordChunks.length != 1) { //checking for a multi-words chunks (possibly multi-words smart search keywords)
                    //splitting chunk of text into last word and rest, because last word in multi-words smart search keyword can stand by itself as a smart search keyword
                    listOfWordsChunks.set(currentIndex, String.join(" ", Arrays.copyOfRange(wordChunks, 0, wordChunks.length - 1)));
                    // Peeling moves the last word into the following chunk: first as a new chunk,
                    // then prepended to that same chunk on later peels. With "B C" in the table,
                    // "A B C" becomes "A B" plus "C", then "A" plus "B C"; "A" is taken as a plain
                    // word and "B C" as a keyword.
                    if (hasReplacedInNext) {
                        listOfWordsChunks.set(currentIndex + 1, wordChunks[wordChunks.length - 1] + " " + listOfWordsChunks.get(currentIndex + 1));
                    }
                    else {
                        listOfWordsChunks.add(currentIndex + 1, wordChunks[wordChunks.length - 1]);
                        hasReplacedInNext = true;
                    }
                   
                    // Re-examines the shortened chunk at the same index; the separator is not set
                    // because nothing was appended.
                    continue;
                }
               
                // A plain word fills only the term slot; the other three get empty slots and false
                // flags so slot positions stay aligned across parts.
                terms.append(separator + currentChunk);
                POS.append(separator + "");
                headwords.append(separator + "");
                userTags.append(separator + "");
                caseSensitiveTerm.add(false);
                caseSensitiveHeadword.add(false);
                caseSensitivePOS.add(false);
                caseSensitiveUserTag.add(false);
                currentIndex++;
                hasReplacedInNext = false;
            }
            
            // Set after the first appended slot, so slots are joined by single spaces;
            // getRegexForSmartSearch relies on that when pairing slots with flags.
            separator = " ";
            
        }
        
        // Without any keyword the whole raw input, not the chunk list, goes through
        // replaceBooleansExp as a single-part search.
        if (!hasSmartSearch) {
            return new SearchTerm(replaceBooleansExp(rawInputSearch));
        }
        
        //check whether one or more of the new search term parts is not empty
     
        String checkSmartSearchTerm = terms.toString().replaceAll("", "").trim();
        // These checks, together with the term check above, strip filler from each part so a part
        // made only of empty slots is left blank in the rebuilt string and parseTabSep treats it
        // as absent.
        String checkSmartSearchPOS = POS.toString().replaceAll("", "").trim();
        String checkSmartSearchHeadword = headwords.toString().replaceAll("", "").trim();
        String checkSmartSearchUserTag = userTags.toString().replaceAll("", "").trim();
        
        // A part with content is wrapped per its case flags, and gets an extra suffix when any
        // keyword contributed a punctuation-search fragment to that part.
        String termsPart = checkSmartSearchTerm.length() > 0 ? 
                getRegexForSmartSearch(terms.toString(), caseSensitiveTerm) + (hasPunctuationRegexTerm ? "" : "") 
                : "";
        String headwordPart = checkSmartSearchHeadword.length() > 0 ? 
                getRegexForSmartSearch(headwords.toString(), caseSensitiveHeadword) + (hasPunctuationRegexHeadword ? "" : "")
                : "";
        String posPart = checkSmartSearchPOS.length() > 0 ? 
                getRegexForSmartSearch(POS.toString(), caseSensitivePOS) + (hasPunctuationRegexPOS ? "" : "")
                : "";
        String userTagPart = checkSmartSearchUserTag.length() > 0 ? 
                getRegexForSmartSearch(userTags.toString(), caseSensitiveUserTag) + (hasPunctuationRegexUserTag ? "" : "")
                : "";
        
        // The rebuilt string always contains tabs, so parseTabSep applies the corpus annotation
        // flags and runs the term part through replaceBooleansExp.
        return parseTabSep(termsPart + "\t" + headwordPart + "\t" + posPart + "\t" + userTagPart);
    }
    
    
    /**
     * Uniform flags wrap the whole pattern once, with one form for all case-sensitive and another
     * for all case-insensitive. Mixed flags wrap each space-separated piece by the flag at the
     * same position, so the pattern is expected to have no more pieces than there are flags; get
     * throws IndexOutOfBoundsException otherwise.
     */
    private static String getRegexForSmartSearch(String regexPattern, List<Boolean> caseSensitiveFlags) {
        if (caseSensitiveFlags.stream().allMatch(b -> b)) {
            return "" + regexPattern + "";
        }
        
        if (caseSensitiveFlags.stream().allMatch(b -> !b)) {
            return "" + regexPattern + "";
        }
        
        StringBuilder res = new StringBuilder("");
        //set case sensitivity chunk by chunk
        String[] chunks = regexPattern.split(" ");
        int chunkIndex = 0;
        
        for (String chunk : chunks) {
            if (chunkIndex > 0) {
                res.append(" ");
            }
            
            // Each piece gets the prefix and suffix for its own flag; the whole result is then
            // enclosed by the fixed start and end added around the loop.
            res.append((!caseSensitiveFlags.get(chunkIndex).booleanValue() ? "" : "") + chunk + (!caseSensitiveFlags.get(chunkIndex).booleanValue() ? "" : ""));
            
            chunkIndex++;
        }
        
        res.append("");
        return res.toString();
    }

    /**
     * After normalising, the expression is split into query words. A word containing a negation is
     * cut into negated and non-negated bits and each negated bit is rewritten word by word; a word
     * matching either of two patterns loses its first and last characters. The words are then
     * rejoined and the result may be wrapped once.
     */
    private static String replaceBooleansExp(String queryExp) {
        queryExp = queryExp.replaceAll("", "").replaceAll("", "").replaceAll("", "");
        
        String[] queryWords = queryExp.split("");
        
        StringBuilder replacedExp = new StringBuilder();
             
        for (String queryWord : queryWords) {
            queryWord = queryWord.trim();
            
            String queryForNot = queryWord.replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "");
            if (queryForNot.startsWith("") || queryForNot.contains("")) {
                StringBuilder queryWordSb = new StringBuilder();
                
                //split the query into NOT and non-NOT bits
                String[] queryForNotWords = queryForNot.replaceAll("", " ").split(" ");

                // Each pair records whether its text came after a NOT, followed by that text.
                List<Pair<Boolean, String>> queryForNotBits = new ArrayList<Pair<Boolean, String>>();
                boolean isInNot = false;
                StringBuilder currentWordsSb = new StringBuilder();
                
                for (String queryForNotWord : queryForNotWords) {
                    // Only the exact upper-case word NOT opens a negated bit. Text gathered so far
                    // is closed first, and isInNot never returns to false, so every bit after the
                    // first NOT is marked negated; "a NOT b c" gives (false, "a ") and (true, "b
                    // c").
                    if (queryForNotWord.equals("NOT")) {
                        //close the current bit
                        if (currentWordsSb.length() > 0) {
                            currentWordsSb.append(" ");

                            queryForNotBits.add(new Pair<Boolean, String>(isInNot,  currentWordsSb.toString()));
                            
                        }
                        
                        isInNot = true;
                        currentWordsSb = new StringBuilder();
                    }
                    else {
                        if (currentWordsSb.length() > 0) {
                            currentWordsSb.append(" ");
                        }
                        currentWordsSb.append(queryForNotWord);
                    }
                }
                
                // The last bit is always added, even with empty text, e.g. when the word ends with
                // NOT.
                queryForNotBits.add(new Pair<Boolean, String>(isInNot, currentWordsSb.toString()));
                
                for (Pair<Boolean, String> queryForNotBitPair : queryForNotBits) {
                    // Non-negated bits are copied unchanged, including the trailing space added
                    // when they were closed.
                    if (queryForNotBitPair.getValue0().booleanValue() == false) {
                        queryWordSb.append(queryForNotBitPair.getValue1());
                    }
                    else {
                        //expand NOT bit into negated words and tail words
                        String tempQueryWord = queryForNotBitPair.getValue1();
                        
                        String[] allWordsSplit =  tempQueryWord.replaceAll("", " ").split(" ");
                        
                        // If the bit starts with one of two opening markers, the negated words run
                        // up to the matching closing marker, or to the end when none is found, and
                        // are split into words; otherwise only the first word is negated, so "b c"
                        // negates just "b".
                        String[] notWords = tempQueryWord.startsWith("") ? 
                                tempQueryWord.substring(1, tempQueryWord.indexOf("") > -1 ? tempQueryWord.indexOf("") : tempQueryWord.length()).trim().replaceAll("", " ").split(" ") :
                                tempQueryWord.startsWith("") ? 
                                    tempQueryWord.substring(1, tempQueryWord.indexOf("", 1) > -1 ? tempQueryWord.indexOf("", 1) : tempQueryWord.length()).trim().replaceAll("", " ").split(" ") :
                                    new String[] {allWordsSplit[0]};
                        
                        // The tail is whatever follows the closing marker; for the plain form it
                        // is every word after the first, and empty when the bit has a single word.
                        String[] tailWords = tempQueryWord.indexOf("") > -1 ?
                                    tempQueryWord.substring(tempQueryWord.indexOf("") + 1).trim().replaceAll("", " ").split(" ") :
                                    tempQueryWord.indexOf("", 1) > -1 ? 
                                        tempQueryWord.substring(tempQueryWord.indexOf("", 1) + 1).replaceAll("", " ").trim().split(" ") :
                                        allWordsSplit.length - notWords.length > 0 ? 
                                            Arrays.copyOfRange(allWordsSplit, 1, allWordsSplit.length) : new String[0];
                        
                        // Splitting an empty remainder yields one empty string in Java, so it is
                        // reset to no tail to avoid appending a stray space.
                        if (tailWords.length == 1 && tailWords[0].length() == 0) {
                            tailWords = new String[0];
                        }
                        
                        // Each negated word is wrapped on its own and the wrapped words are
                        // space-joined, then the tail follows after one space; "b c" becomes
                        // wrapped "b" then " c".
                        queryWordSb.append(Arrays.stream(notWords).map(nw -> "" + nw + "").collect(Collectors.joining(" "))
                                + (tailWords.length > 0 ? " " + String.join(" ", tailWords) : ""));
                    }
                }
                
                queryWord = queryWordSb.toString();
            }
            else if (queryWord.matches("") || queryWord.matches("")) {
                //strip the first and last characters
                queryWord = queryWord.substring(1, queryWord.length() - 1);
            }

            // The joining separator is chosen by whether anything has been appended yet, so the
            // first query word gets no leading separator.
            replacedExp.append((replacedExp.length() > 0 ? "" : "") + queryWord);
        }

        // Wrapping is applied only when the result contains one of two markers, and the startsWith
        // guard leaves an already-wrapped result unchanged instead of wrapping it twice.
        if (replacedExp.toString().contains("") || 
                replacedExp.toString().contains("")) {
            if (!replacedExp.toString().startsWith("")) {
                replacedExp.insert(0, "");
                replacedExp.append("");
            }
        }
        
        return replacedExp.toString();
    }
    
    //corrections/replacements from incorrect format into one of tabseparated/regex/cql
    public static String correctRawInputSearchStr(String rawInputSearchStr) {
        // Tab-separated input is checked first; otherwise the trimmed string is treated as CQL
        // when it starts or ends with a marker, so a query missing one delimiter is still
        // corrected. Anything else is only trimmed.
        if (rawInputSearchStr.contains("\t"))
            return correctForTabSep(rawInputSearchStr);
        else if (rawInputSearchStr.trim().startsWith("") || rawInputSearchStr.trim().endsWith(""))
            return correctForCQL(rawInputSearchStr);
        else 
            return rawInputSearchStr.trim();
    }
    
    /**
     * Each non-blank part that SearchTerm.isRegex does not already accept is wrapped; blank parts
     * stay as they are. split drops trailing empty strings, so "a\t\t" comes back as just the
     * wrapped "a".
     */
    private static String correctForTabSep(String rawInputSearchStr) {
       
        List<String> parsed = Arrays.stream(rawInputSearchStr

            .split("\t"))
            .collect(Collectors.toList());
        
        for (int index = 0; index < parsed.size(); index++) {
            if (parsed.get(index).trim().length() > 0 && !SearchTerm.isRegex(parsed.get(index))) {
                parsed.set(index, "" + parsed.get(index) + "");
            }
        }
        
        return String.join("\t", parsed);
    }
   
    
    /**
     * Cuts the input before each '[' that is outside quotes, so "[a][b]" gives "[a]" and "[b]",
     * while a '[' inside quotes stays in its sub-query. Text before the first '[' forms its own
     * sub-query.
     */
    private static List<String> getSubCQLQueryList(String rawInputStr) {
        
        List<String> subQueryList = new ArrayList<String>();
        StringBuilder subQuerySb = new StringBuilder();
        
        boolean passedOpeningDbQuotes = false;
                
        for (char c : rawInputStr.toCharArray()) {
            // The length test keeps a leading '[' from producing an empty first sub-query.
            if (subQuerySb.length() > 0 && c == '[' && !passedOpeningDbQuotes) {
                
                subQueryList.add(subQuerySb.toString());
                
                subQuerySb = new StringBuilder();
                passedOpeningDbQuotes = false;
            }
            
            // Each quote character flips the state, so quotes are expected to come in pairs; an
            // unpaired one leaves later '[' characters unsplit.
            if (doubleQuoteChars.contains(c)) {
                //flip passedOpeningDbQuotes
                passedOpeningDbQuotes = !passedOpeningDbQuotes;
            }
            
            subQuerySb.append(c);
        }
           
        if (subQuerySb.length() > 0) {
            subQueryList.add(subQuerySb.toString());
        }
        
        return subQueryList;
    }
    
    /**
     * Normalises every token of every sub-query, assigns tokens with a known key to their part,
     * then in a second pass guesses a part for tokens with a mistyped or missing key. Every part
     * gets one slot per sub-query, empty if unfilled. Blank parts are finally dropped and the rest
     * are written as one CQL string using the key names word, headword, pos and tag.
     */
    private static String correctForCQL(String rawInputSearchStr) {
        
        StringBuilder term = new StringBuilder(), POS = new StringBuilder(), headword = new StringBuilder(), userTag = new StringBuilder();
        String separator = "";
        // The case check is decided once for the whole input, so when it is set every value in
        // every sub-query receives a case marker, not only the values that carried one.
        boolean hasTermPunctuationRegex = false, hasHeadwordPunctuationRegex = false, hasPOSPunctuationRegex = false, hasUserTagPunctuationRegex = false, needToCheckCaseSensitive = rawInputSearchStr.contains("");
         
        //split the query into sub-queries, each starting at an opening square bracket outside quotes
        List<String> subCQLQueryList = getSubCQLQueryList(rawInputSearchStr);
        
        for (String subCQLQuery : subCQLQueryList) {
            // A sub-query ending with the repeat marker keeps its suffix from the first '{', which
            // withRepeatToken re-attaches to each of the four parts for this sub-query.
            String repeatToken = subCQLQuery.trim().endsWith("") ? subCQLQuery.substring(subCQLQuery.indexOf('{')).trim() : "";
            subCQLQuery = subCQLQuery.replaceAll("", "").trim();
            subCQLQuery = subCQLQuery.replaceAll("", "").replaceAll("", "");
             
            boolean hasWord = false, hasHeadword = false, hasPOS = false, hasTag = false;
            
            // A sub-query left blank after stripping becomes a word token so it still contributes
            // a slot.
            if (subCQLQuery.trim().length() == 0) {
                subCQLQuery = UnitType.word.toString() + "";
            }

            List<String> kvTokens = Arrays.stream(subCQLQuery.split("")).collect(Collectors.toList());
            
            // Holds (token index, punctuation flag) for tokens handled in the second pass; indexes
            // stay valid because each rewrite removes and adds at the same position, keeping the
            // list length.
            List<Pair<Integer, Boolean>> needExtraCorrectKVIndexList = new ArrayList<Pair<Integer, Boolean>>();

            for (int index = 0; index < kvTokens.size(); index++) {
                String kvToken = kvTokens.get(index);
                
                // Negation and case markers are read from the raw token here, before the value is
                // normalised.
                String value = kvToken.replaceFirst("", "").substring(kvToken.indexOf("") + 1).trim();
                
                //check for isNegationValue
                boolean isNegationValue = kvToken.contains("");
                
                //check if we need to check this for case sensitive value
                boolean isCaseSensitiveValue = kvToken.contains("");
                
                //check if the value is punctuation search
                boolean isPunctuationRegexValue = false;
                
                //normalise the value format
                String listDoubleQuotesChar = doubleQuoteChars.stream().map(String::valueOf).collect(Collectors.joining());
                        
                value = value
                        .replaceAll("" + listDoubleQuotesChar + "", "")
                        .replaceAll("" + listDoubleQuotesChar + "", "")
                        .trim();
                
                // Only a value that SearchTerm.isRegex accepts can be a punctuation search,
                // decided by how the value ends.
                if (SearchTerm.isRegex(value)) { 
                    isPunctuationRegexValue = value.endsWith("") || value.endsWith("") || value.endsWith("");
                    value = value.replaceAll("", "").replaceAll("", "");
                }
                
                if (value.length() == 0) {
                    value = "";
                }
                
                // Applied before negation, so a negated value wraps the already case-marked value.
                if (needToCheckCaseSensitive) {
                    value = "" + (isCaseSensitiveValue ? "" : "") + value + "";
                }
                
                if (isNegationValue) {
                    value = "" + value + "";
                }
                
                // Only tokens containing the separator have a key. The key is cut at the negation
                // marker when present, then trimmed and lower-cased and compared with the enum
                // names, so "WORD" or "Pos" match here although parseCQL's valueOf would reject
                // them.
                if (kvToken.contains("")) {
                    String key = kvToken.substring(0, isNegationValue ? kvToken.indexOf("") : kvToken.indexOf("")).trim().toLowerCase();
                    
                    UnitType[] unitTypes = UnitType.values();
                    boolean foundUnitType = false;
                    
                    for (UnitType type : unitTypes) {
                        if (key.equals(type.toString().toLowerCase())) {
                            //easy case
                            switch(type) {
                                case word:
                                    hasWord = true;
                                    term.append(separator + withRepeatToken(value, repeatToken));
                                    hasTermPunctuationRegex |= isPunctuationRegexValue;
                                    break;
                                case headword:
                                case hw:
                                case lemma:
                                    hasHeadword = true;
                                    headword.append(separator + withRepeatToken(value, repeatToken));
                                    hasHeadwordPunctuationRegex |= isPunctuationRegexValue;
                                    break;
                                case pos:
                                    hasPOS = true;
                                    POS.append(separator + withRepeatToken(value, repeatToken));
                                    hasPOSPunctuationRegex |= isPunctuationRegexValue;
                                    break;
                                case tag:
                                    hasTag = true;
                                    userTag.append(separator + withRepeatToken(value, repeatToken));
                                    hasUserTagPunctuationRegex |= isPunctuationRegexValue;
                                    break;
                            }

                            foundUnitType = true;
                            // Enum names are distinct, so at most one type matches a key.
                            break;
                        }
                    }

                    // An unknown key is kept and its token rebuilt from the lower-cased key and
                    // the normalised value, so the second pass can split it again and measure
                    // distances.
                    if (!foundUnitType) {
                        //handle mistyped key
                        kvTokens.remove(index);
                        kvTokens.add(index, key + "" + value);
                      
                        needExtraCorrectKVIndexList.add(new Pair<Integer, Boolean>(index, isPunctuationRegexValue));
                    }
                }
                else {
                    //handle missing key
                    kvTokens.remove(index);
                    // A keyless token is replaced by its normalised value alone; the second pass
                    // sees it has no separator and fills the first free part.
                    kvTokens.add(index, value);

                    needExtraCorrectKVIndexList.add(new Pair<Integer, Boolean>(index, isPunctuationRegexValue));
                }
            }
            
            // The second pass starts only after every keyed token of the sub-query is placed, so
            // guesses never take a part that was named explicitly.
            for (Pair<Integer, Boolean> toCorrectPair : needExtraCorrectKVIndexList) {
                int indexToCorrect = toCorrectPair.getValue0();
                boolean isPunctuationRegexValue = toCorrectPair.getValue1();
                
                String kvTokenToCorrect = kvTokens.get(indexToCorrect); 
                //check if the token has a key or not
                if (kvTokens.get(indexToCorrect).contains("")) {
                    //mistyped
                    String key = kvTokenToCorrect.substring(0, kvTokenToCorrect.indexOf(""));
                    String value = kvTokenToCorrect.substring(kvTokenToCorrect.indexOf("") + 1);

                    Map<UnitType, Integer> distances = new HashMap<UnitType, Integer>();
                    UnitType[] unitTypes = UnitType.values();

                    // Distances are measured only to types whose part is still free, and only
                    // those within UNITKEY_MINDIST are kept as candidates.
                    for (UnitType type : unitTypes) {
                        //just take ones that was not put in yet
                        boolean addDistanceForType = false;
                        switch (type) {
                            case word:
                                addDistanceForType = !hasWord;
                                break;
                            case headword:
                                case hw:
                                case lemma:
                                addDistanceForType = !hasHeadword;
                                break;
                            case pos:
                                addDistanceForType = !hasPOS;
                                break;
                            case tag:
                                addDistanceForType = !hasTag;
                                break;
                        }

                        if (addDistanceForType) {
                            int distanceVal = StringDistance.calculate(type.toString(), key);
                            if (distanceVal <= UNITKEY_MINDIST) {
                                distances.put(type, distanceVal);
                            }
                        }
                    }

                    // With no candidate the minimum is 0 and every branch's size test passes, so
                    // the value goes to the first free part. Otherwise the nearest free type wins,
                    // ties going in the order word, headword, hw, lemma, pos, tag; e.g. if pos is
                    // the only candidate in range, the pos branch is taken.
                    int minDistanceVal = distances.size() > 0 ? distances.values().stream().min(Integer::compareTo).get() : 0;
                    if (!hasWord && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.word) != null && distances.get(UnitType.word) == minDistanceVal))) {
                        //it may be min of all, or no others
                        term.append(separator + withRepeatToken(value, repeatToken));
                        hasWord = true;
                        hasTermPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasHeadword && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.headword) != null && distances.get(UnitType.headword) == minDistanceVal))) { 
                        headword.append(separator + withRepeatToken(value, repeatToken));
                        hasHeadword = true;
                        hasHeadwordPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasHeadword && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.hw) != null && distances.get(UnitType.hw) == minDistanceVal))) { 
                        headword.append(separator + withRepeatToken(value, repeatToken));
                        hasHeadword = true;
                        hasHeadwordPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasHeadword && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.lemma) != null && distances.get(UnitType.lemma) == minDistanceVal))) { 
                        headword.append(separator + withRepeatToken(value, repeatToken));
                        hasHeadword = true;
                        hasHeadwordPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasPOS && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.pos) != null && distances.get(UnitType.pos) == minDistanceVal))) { 
                        POS.append(separator + withRepeatToken(value, repeatToken));
                        hasPOS = true;
                        hasPOSPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasTag && (distances.size() == 0 || (distances.size() > 0 && distances.get(UnitType.tag) != null  && distances.get(UnitType.tag) == minDistanceVal))) {                      
                        userTag.append(separator + withRepeatToken(value, repeatToken));
                        hasTag = true;
                        hasUserTagPunctuationRegex |= isPunctuationRegexValue;
                    }
                }
                else {
                    // Keyless values fill word, headword, POS and tag in that order; once all four
                    // are filled, a further keyless value matches no branch and is dropped.
                    if (!hasWord) { //assume that the first one is word
                        term.append(separator + withRepeatToken(kvTokenToCorrect, repeatToken));
                        
                        hasWord = true;
                        hasTermPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasHeadword) {
                        headword.append(separator + withRepeatToken(kvTokenToCorrect, repeatToken));
                        
                        hasHeadword = true;
                        hasHeadwordPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasPOS) {
                        POS.append(separator + withRepeatToken(kvTokenToCorrect, repeatToken));
                        
                        hasPOS = true;
                        hasPOSPunctuationRegex |= isPunctuationRegexValue;
                    }
                    else if (!hasTag) {
                        userTag.append(separator + withRepeatToken(kvTokenToCorrect, repeatToken));
                        
                        hasTag = true;
                        hasUserTagPunctuationRegex |= isPunctuationRegexValue;
                    }
                }
            }
            
            // Unfilled parts get an empty slot, still carrying the repeat token, so all four parts
            // keep one slot per sub-query.
            if (!hasWord) {
                term.append(separator + withRepeatToken("", repeatToken));
            }
            if (!hasHeadword) {
                headword.append(separator + withRepeatToken("", repeatToken));
            }
            if (!hasPOS) {
                POS.append(separator + withRepeatToken("", repeatToken));
            }
            if (!hasTag) {
                userTag.append(separator + withRepeatToken("", repeatToken));
            }
            
            // The separator before the next sub-query differs after a repeated sub-query from the
            // single space used otherwise.
            separator = repeatToken.length() > 0 ? "" : " ";
        }
        
        // Each check strips filler and markers to see whether its part holds any real value.
        String checkTerm = term.toString().replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").trim();
        String checkPOS = POS.toString().replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").trim();
        String checkHeadword = headword.toString().replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").trim();
        String checkUserTag = userTag.toString().replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").replaceAll("", "").trim();

        // The term part is dropped only when it is blank and some other part has content; if every
        // part is blank the term stays, so the output still has a word part.
        if (checkTerm.length() == 0) {
            if (checkPOS.length() > 0 || checkHeadword.length() > 0 || checkUserTag.length() > 0) {
                term =  null;
            }
        }

        // Blank non-term parts are nulled so they are left out of the output entirely.
        if (checkPOS.length() == 0) 
            POS = null;
        if (checkHeadword.length() == 0)
            headword = null;
        if (checkUserTag.length() == 0)
            userTag = null;

        StringBuilder sb = new StringBuilder("");

        // Each kept part is wrapped, then given a case suffix if any value was case-marked and a
        // punctuation suffix if that part had a punctuation regex.
        String termValue = term == null ? "" : "" + term.toString() + "" 
                                                    + (needToCheckCaseSensitive ? "" : "") 
                                                    + (hasTermPunctuationRegex ? "" : "") + "";
        String headwordValue = headword == null ? "" : "" + headword.toString() + "" 
                                                    + (needToCheckCaseSensitive ? "" : "") 
                                                    + (hasHeadwordPunctuationRegex ? "" : "") + "";
        String posValue = POS == null ? "" : "" + POS.toString() + "" 
                                                    + (needToCheckCaseSensitive ? "" : "")
                                                    + (hasPOSPunctuationRegex ? "" : "") + "";
        String tagValue = userTag == null ? "" : "" + userTag.toString() + "" 
                                                    + (needToCheckCaseSensitive ? "" : "") 
                                                    + (hasUserTagPunctuationRegex ? "" : "") + "";

               
        // Parts are written in the fixed order word, headword, pos, tag, each joiner chosen by
        // whether an earlier part was written; values given under hw or lemma come out under the
        // headword key.
        if (termValue.length() > 0) {
            sb.append(UnitType.word.toString() + "" + termValue);
        }
        if (headwordValue.length() > 0) {
            sb.append((termValue.length() > 0 ? "" : "") + UnitType.headword.toString() + "" + headwordValue);
        }
        if (posValue.length() > 0) {
            sb.append((termValue.length() <= 0 && headwordValue.length() <= 0 ? "" : "") + UnitType.pos.toString() + "" + posValue);
        }
        if (tagValue.length() > 0) {
            sb.append((termValue.length() <= 0 && headwordValue.length() <= 0 && posValue.length() <= 0 ? "" : "") + UnitType.tag.toString() + "" + tagValue);
        }
        
        sb.append("");
        
        return sb.toString();
    }
    
    /**
     * With no repeat token the text is returned as is; otherwise it is wrapped and followed by the
     * token, with a space between unless the text equals the literal it is compared with.
     */
    private static String withRepeatToken(String text, String repeatToken) {
        if (repeatToken.length() == 0) {
            return text;
        }
        
        String separator = text.equals("") ? "" : " ";
        return "" + text + separator + "" + repeatToken;
    }
}
