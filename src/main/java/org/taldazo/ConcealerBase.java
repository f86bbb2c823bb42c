package org.taldazo;

/**
 * Base of the packet loss concealers. PacketLossConcealer's repeat methods need nothing from it.
 */
public abstract class ConcealerBase {
}
