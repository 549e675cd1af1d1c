// Stand-in for Glide's GlideModule: a(GlideBuilder) applies the app's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a_2 {
    void a(GlideBuilder builder);
}
