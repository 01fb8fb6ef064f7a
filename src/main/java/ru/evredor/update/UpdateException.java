/*
 * Checked exception for update failures that carries only a message.
 */
package ru.evredor.update;

public class UpdateException extends Exception {
    public UpdateException(String s) {
        super(s);
    }
}
