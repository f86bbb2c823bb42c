// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libogg;

import java.lang.ref.Cleaner;

/**
 * The JNI entry points of libxiphvorbis (stubs/native/xiphvorbis.c). Native structs are held as
 * pointers and freed by the cleaner once their Java owner is gone; keep is held until then, so a
 * struct another one points at (vorbis_info under vorbis_dsp_state) is freed after it.
 */
public class NativeLib
{
	public static final int INFO=0, COMMENT=1, DSP=2, BLOCK=3, STREAM=4;
	static final Cleaner cleaner=Cleaner.create();

	static
	{
		try
		{
			System.loadLibrary("xiphvorbis");
		}
		catch(Throwable t)
		{
			// the native calls then throw UnsatisfiedLinkError, which the encoder logs
			System.err.println("xiphvorbis not loaded: "+t);
		}
	}

	public static long track(Object owner,final int kind,final long ptr,final Object keep)
	{
		cleaner.register(owner,new Runnable(){
			final Object kept=keep;
			public void run(){free(kind,ptr);}
		});
		return ptr;
	}

	static native void free(int kind,long ptr);
	public static native long infoNew();
	public static native int encodeInitVbr(long vi,int channels,int rate,float quality);
	public static native long commentNew();
	public static native void commentAddTag(long vc,String tag,String contents);
	public static native long dspNew();
	public static native int analysisInit(long v,long vi);
	public static native int headerout(long v,long vc,ogg_packet op,ogg_packet opComm,ogg_packet opCode);
	public static native int pcmCurrent(long v);
	public static native int wrote(long v,float[][] pcm,int from,int vals);
	public static native long blockNew(long v);
	public static native int blockout(long v,long vb);
	public static native int analysis(long vb,ogg_packet op);
	public static native int addblock(long vb);
	public static native int flushpacket(long v,ogg_packet op);
	static native long streamNew(int serialno);
	static native int packetin(long os,ogg_packet op);
	static native byte[][] page(long os,boolean flush);
}
