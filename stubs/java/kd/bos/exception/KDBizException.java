/*
 * Part of the platform stand-in: a business error that fails the operation with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
