package com.fenlatix.btslyricswallpaper;

/**
 * Told which photo of a gallery's grid was tapped.
 */
interface OnPhotoClickListener {

    /** The adapter position, which can be RecyclerView.NO_POSITION (-1). */
    void onPhotoClick(int position);
}
