/*
 * Common type of received parts; ProxyModule creates IncomingFile and IncomingObject.
 */
package com.company.product.socket.sending.dto.incoming;

public interface IncomingPart {
}
