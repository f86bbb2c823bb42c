// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libvorbis;

import org.xiph.libogg.NativeLib;
import org.xiph.libogg.ogg_packet;

/**
 * The analysis state. vorbis_analysis_buffer hands out Java arrays that the caller fills from
 * index pcm_current on; vorbis_analysis_wrote copies those samples into libvorbis.
 */
public class vorbis_dsp_state
{
	final long ptr;
	// libvorbis keeps pointing at the vorbis_info, so it is held (and freed) only after this state
	final vorbis_info[] info=new vorbis_info[1];
	int channels;
	float[][] pcm;
	public int pcm_current;

	public vorbis_dsp_state()
	{
		ptr=NativeLib.track(this,NativeLib.DSP,NativeLib.dspNew(),info);
	}

	public boolean vorbis_analysis_init(vorbis_info vi)
	{
		info[0]=vi;
		channels=NativeLib.analysisInit(ptr,vi.ptr);
		return channels>0;
	}

	public boolean vorbis_analysis_headerout(vorbis_comment vc,ogg_packet op,ogg_packet op_comm,ogg_packet op_code)
	{
		return NativeLib.headerout(ptr,vc.ptr,op,op_comm,op_code)==0;
	}

	public float[][] vorbis_analysis_buffer(int vals)
	{
		pcm_current=NativeLib.pcmCurrent(ptr);
		if(pcm==null||pcm[0].length<pcm_current+vals)
		{
			pcm=new float[channels][pcm_current+vals];
		}
		return pcm;
	}

	/** vals 0 ends the stream. */
	public boolean vorbis_analysis_wrote(int vals)
	{
		int r=NativeLib.wrote(ptr,pcm,pcm_current,vals);
		pcm_current=NativeLib.pcmCurrent(ptr);
		return r==0;
	}

	public boolean vorbis_bitrate_flushpacket(ogg_packet op)
	{
		return NativeLib.flushpacket(ptr,op)>0;
	}
}
