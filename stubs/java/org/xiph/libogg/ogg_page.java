// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libogg;

/**
 * One page as written to the file: its header and body bytes, copied out of libogg.
 */
public class ogg_page
{
	public byte[] header;
	public int header_len;
	public byte[] body;
	public int body_len;

	/** 1 when the page ends the stream (the eos flag of the header type byte), else 0. */
	public int ogg_page_eos()
	{
		return (header[5]&0x04)!=0?1:0;
	}
}
