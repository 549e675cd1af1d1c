/*
 * Registers Glide options that make it prefer 32-bit ARGB_8888 decoding for images, and adds no
 * extra components.
 */
package os.useful.radio.manele.romania;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions( Context context, GlideBuilder builder ) {
        builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
    }

    @Override
    public final void registerComponents( Context context, Glide glide ) {
    }
}
