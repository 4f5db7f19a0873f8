package com.company.product.socket.sending.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The text of an answer that could not be read, and why.
 */
@AllArgsConstructor
@Getter
public class ErrorRuntimeObject {

    private String responseText;
    private Throwable error;

}
