/*
 * Holds a response's raw bytes, a flag telling whether they carry an exception, and an optional
 * custom file name, each with chainable Lombok accessors.
 */
package com.company.product.socket.sending.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class WrappedResponseData {

    @Getter
    @Accessors(chain = true)
    @Setter
    private byte[] object;

    @Getter
    @Accessors(chain = true)
    @Setter
    private boolean hasException;

    @Getter
    @Accessors(chain = true)
    @Setter
    private String responseCustomFileName;

}
