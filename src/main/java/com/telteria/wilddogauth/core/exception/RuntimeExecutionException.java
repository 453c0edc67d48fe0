/*
 * Unchecked exception that wraps a cause; Throwable's constructor takes its message from
 * cause.toString() when the cause is non-null.
 */
package com.telteria.wilddogauth.core.exception;

/**
 * RuntimeExecutionException equivalent to ExecutionException
 *
 */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
