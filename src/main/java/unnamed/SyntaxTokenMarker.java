/*
 * Scans one line and reports its tokens through addToken. start marks the text not yet given a
 * token, so plain text between recognised parts goes out as one NULL token. The returned byte
 * carries into the next line: COMMENT1 while a block comment is still open, NULL otherwise.
 * Keywords are matched with case: types as KEYWORD1, statements as KEYWORD2, true and false as
 * LITERAL2.
 */
package unnamed;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

/**
 * Colours the C-like modelling language: its keywords, numbers, and comments from // to the end
 * of the line or between slash-star and star-slash (over several lines).
 */
public final class SyntaxTokenMarker extends TokenMarker {
    private static final KeywordMap KEYWORDS = new KeywordMap(false);

    static {
        String[] types = { "int", "bool", "clock", "chan", "const", "urgent", "broadcast", "void" };
        String[] statements = { "return", "if", "else", "for", "while", "system" };
        for (String k : types) {
            KEYWORDS.add(k, Token.KEYWORD1);
        }
        for (String k : statements) {
            KEYWORDS.add(k, Token.KEYWORD2);
        }
        KEYWORDS.add("true", Token.LITERAL2);
        KEYWORDS.add("false", Token.LITERAL2);
    }

    @Override
    protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
        char[] text = line.array;
        int end = line.offset + line.count;
        int start = line.offset; // start of the text not yet given a token
        int i = line.offset;
        while (i < end) {
            char c = text[i];
            // At the end of the line next is '\0', so the two-character checks never read past the
            // segment.
            char next = i + 1 < end ? text[i + 1] : '\0';
            // Inside a block comment the scan moves one character at a time, and the token ends
            // after the closing star-slash.
            if (token == Token.COMMENT1) {
                i++;
                if (c == '*' && next == '/') {
                    i++;
                    addToken(i - start, Token.COMMENT1);
                    start = i;
                    token = Token.NULL;
                }
            } else if (c == '/' && next == '/') {
                addToken(i - start, Token.NULL);
                addToken(end - i, Token.COMMENT2);
                return Token.NULL;
            } else if (c == '/' && next == '*') {
                addToken(i - start, Token.NULL);
                start = i;
                i += 2;
                token = Token.COMMENT1;
            } else if (Character.isJavaIdentifierPart(c)) {
                int word = i;
                while (i < end && Character.isJavaIdentifierPart(text[i])) {
                    i++;
                }
                // A run that starts with a digit, such as "12ab", is a number as a whole. An
                // unknown word stays part of the pending plain text.
                byte id = Character.isDigit(c) ? Token.LITERAL1 : KEYWORDS.lookup(line, word, i - word);
                if (id != Token.NULL) {
                    addToken(word - start, Token.NULL);
                    addToken(i - word, id);
                    start = i;
                }
            } else {
                i++;
            }
        }
        // Whatever text is left takes the current state, so a comment still open at the end of the
        // line is marked as a comment.
        addToken(end - start, token);
        return token;
    }
}
