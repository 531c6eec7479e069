package app.media

/**
 * The image MIME types the album loader maps to the images collection.
 */
enum class ImageFormat(val key: String) {
    JPEG("image/jpeg"),
    JPG("image/jpg"),
    PNG("image/png"),
    BMP("image/x-ms-bmp"),
    GIF("image/gif"),
    WEBP("image/webp")
}

/**
 * True for a video MIME type such as "video/mp4".
 */
fun String.isVideo(): Boolean = startsWith("video/")
