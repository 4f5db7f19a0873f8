/*
 * ProxyModule's send treats any part that is not an OutgoingFile as an OutgoingObject.
 */
package com.company.product.socket.sending.dto.outgoing;

public interface OutgoingPart {
}
