// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libogg;

/**
 * One packet, copied out of libvorbis and back into libogg by the native code.
 */
public class ogg_packet
{
	byte[] packet=new byte[0];
	int b_o_s;
	int e_o_s;
	long granulepos;
	long packetno;
}
