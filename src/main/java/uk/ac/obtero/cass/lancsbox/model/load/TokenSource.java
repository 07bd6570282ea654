package uk.ac.obtero.cass.lancsbox.model.load;

import java.io.IOException;

import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * Interface for reading in tokens from a file
 */

public interface TokenSource {

    /**
     * Reads the next token from the file or null if end
     *
     * @return Token
     * @throws IOException exception
     */
    public Token readToken() throws IOException;

    /**
     * closes a stream
     */
    public void close();
}
