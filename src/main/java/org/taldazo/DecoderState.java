package org.taldazo;

/**
 * Per-stream decoder state handed through the concealment calls; PacketLossConcealer's repeat
 * methods read nothing from it.
 */
public class DecoderState {
}
