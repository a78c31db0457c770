/*
 * Unchecked exception that carries only a message describing a data problem.
 */
package app.menu;

public class DataException extends RuntimeException {

    public DataException(String message){
        super(message);
    }
}
