package com.belnovia.radius.extended;

import com.theorem.radserver3.ExtendedPacketImplFactory;

/**
 * The factory for the extended packet codes 21-24 (RFC 3575 Resource-Free and Resource-Query).
 * The server has no handler for them: such packets are logged and dropped.
 */
public class MakeExtended implements ExtendedPacketImplFactory {
}
