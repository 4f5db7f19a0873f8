/*
 * Holds the peer host and connection identifier that tag each received chunk.
 */
package com.company.product.socket.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SocketChunkInfo {

    private String sourceHost;
    private String connectionIdentifier;

}
