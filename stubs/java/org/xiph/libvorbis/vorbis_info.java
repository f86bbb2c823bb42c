// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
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
