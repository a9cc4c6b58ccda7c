package com.mivorio.dev137436.app610400;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// Makes the builder prefer the ARGB_8888 decode format for images.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
