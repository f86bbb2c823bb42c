package org.xiph.libvorbis;

import org.xiph.libogg.NativeLib;

public class vorbis_info
{
	final long ptr;

	public vorbis_info()
	{
		ptr=NativeLib.track(this,NativeLib.INFO,NativeLib.infoNew(),null);
	}
}
