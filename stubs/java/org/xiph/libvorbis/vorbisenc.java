// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libvorbis;

import org.xiph.libogg.NativeLib;

public class vorbisenc
{
	/** VBR setup of vi; quality runs from -0.1 to 1.0. False when libvorbisenc refuses it. */
	public boolean vorbis_encode_init_vbr(vorbis_info vi,int channels,int rate,float quality)
	{
		return NativeLib.encodeInitVbr(vi.ptr,channels,rate,quality)==0;
	}
}
