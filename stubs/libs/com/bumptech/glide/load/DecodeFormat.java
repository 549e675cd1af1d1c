// Stand-in for Glide's DecodeFormat.
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** Full 32-bit colour. */
    PREFER_ARGB_8888
}
