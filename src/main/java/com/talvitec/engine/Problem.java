package com.talvitec.engine;

/**
 * A problem the server found in an uploaded document: its kind ("error" or "warning"), the path
 * of the element in the model file, the 1-based positions in that element's text and the message.
 */
public class Problem {
    private final String type;
    private final String path;
    /**
     * Positions are 1-based and count within the element's text, not the whole file.
     */
    private final int firstLine, firstColumn, lastLine, lastColumn;
    private final String message;

    /**
     * The arguments follow the order the server sends the fields: type, path, first line, first
     * column, last line, last column, message.
     */
    public Problem(String type, String path, int firstLine, int firstColumn, int lastLine, int lastColumn, String message) {
        this.type = type;
        this.path = path;
        this.firstLine = firstLine;
        this.firstColumn = firstColumn;
        this.lastLine = lastLine;
        this.lastColumn = lastColumn;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastLine() {
        return lastLine;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    public String getMessage() {
        return message;
    }
}
