package com.brinelin.vidLight.model

data class AlbumModel(
    var albumName: String, var uriList: List<VideoMaterialInfo>
) {
    /**
     * Recomputed by filtering on every read. Together with videoList it splits uriList by
     * isVideo.
     */
    val imageList: List<VideoMaterialInfo>
        get() = uriList.filter { !it.isVideo }

    val videoList: List<VideoMaterialInfo>
        get() = uriList.filter { it.isVideo }
}
