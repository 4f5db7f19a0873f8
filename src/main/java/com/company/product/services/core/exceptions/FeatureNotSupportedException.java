/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
