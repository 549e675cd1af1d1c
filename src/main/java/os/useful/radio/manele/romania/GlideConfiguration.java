package os.useful.radio.manele.romania;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a( GlideBuilder builder ) {
        // Decodes images in full 32-bit color.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
