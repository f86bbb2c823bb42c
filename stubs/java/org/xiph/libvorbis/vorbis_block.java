// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libvorbis;

import org.xiph.libogg.NativeLib;
import org.xiph.libogg.ogg_packet;

public class vorbis_block
{
	final long ptr;

	public vorbis_block(vorbis_dsp_state v)
	{
		ptr=NativeLib.track(this,NativeLib.BLOCK,NativeLib.blockNew(v.ptr),null);
	}

	public boolean vorbis_analysis_blockout(vorbis_dsp_state v)
	{
		return NativeLib.blockout(v.ptr,ptr)==1;
	}

	/** With op null the packet goes to bitrate management (vorbis_bitrate_addblock). */
	public boolean vorbis_analysis(ogg_packet op)
	{
		return NativeLib.analysis(ptr,op)==0;
	}

	public boolean vorbis_bitrate_addblock()
	{
		return NativeLib.addblock(ptr)==0;
	}
}
