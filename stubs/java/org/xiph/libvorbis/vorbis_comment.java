// Stand-in: no registry serves this Java API; these classes hand on to Debian's libvorbis/libogg through JNI.
package org.xiph.libvorbis;

import org.xiph.libogg.NativeLib;

public class vorbis_comment
{
	final long ptr;

	public vorbis_comment()
	{
		ptr=NativeLib.track(this,NativeLib.COMMENT,NativeLib.commentNew(),null);
	}

	public void vorbis_comment_add_tag(String tag,String contents)
	{
		NativeLib.commentAddTag(ptr,tag,contents);
	}
}
