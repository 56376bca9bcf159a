package com.talvitec.model.core2;

/**
 * Thrown by Document.redo when there is nothing to redo.
 */
public class CannotRedoException extends RuntimeException {
}
