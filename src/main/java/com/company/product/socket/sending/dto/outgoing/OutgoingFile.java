/*
 * A file to send; with deleteFile set, ProxyModule deletes it once every chunk is written.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class OutgoingFile implements OutgoingPart {

    private File file;
    private boolean deleteFile;

}
