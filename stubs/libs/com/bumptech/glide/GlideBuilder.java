// Stand-in for Glide's GlideBuilder: holds the options a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    /** Bitmap format to decode into. */
    public DecodeFormat g;
}
