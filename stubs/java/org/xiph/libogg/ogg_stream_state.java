// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libogg;

public class ogg_stream_state
{
	final long ptr;

	public ogg_stream_state(int serialno)
	{
		ptr=NativeLib.track(this,NativeLib.STREAM,NativeLib.streamNew(serialno),null);
	}

	public boolean ogg_stream_packetin(ogg_packet op)
	{
		return NativeLib.packetin(ptr,op)==0;
	}

	public boolean ogg_stream_pageout(ogg_page og)
	{
		return takePage(og,false);
	}

	public boolean ogg_stream_flush(ogg_page og)
	{
		return takePage(og,true);
	}

	boolean takePage(ogg_page og,boolean flush)
	{
		byte[][] hb=NativeLib.page(ptr,flush);
		if(hb==null)
		{
			return false;
		}
		og.header=hb[0];
		og.header_len=hb[0].length;
		og.body=hb[1];
		og.body_len=hb[1].length;
		return true;
	}
}
