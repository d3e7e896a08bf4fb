package yo.lib.mp.model.appdata

/**
 * The server of the app's data files: landscape parts and textures.
 */
object AppdataServer {
    /**
     * The server's base URL, a setting: the system property "yo.appdata.url", e.g. "http://127.0.0.1:8080" for
     * the stand-in server in stubs/server, or set here by the app or a test.
     */
    @JvmStatic
    var rootUrl: String = System.getProperty("yo.appdata.url") ?: "https://appdata.primary.example"

    /**
     * Read from rootUrl on each call, so a later change of rootUrl takes effect here too.
     */
    val LANDSCAPE_ROOT_URL: String
        get() = "$rootUrl/landscape"

    /**
     * The URL of a file by its path on the server, e.g. "landscape/ocean/summer.zip".
     */
    fun resolveUrl(serverPath: String): String = "$rootUrl/$serverPath"

    /**
     * The folder of a landscape that comes with the app, by the landscape's id: "com.example.ocean" gives "ocean".
     */
    fun resolveNativeLandscapePath(landscapeId: String): String = landscapeId.substringAfterLast(".")

    /**
     * The path of a landscape file relative to the appdata root, as the appdata cache keeps it.
     */
    fun buildRelativePathForLandscapeResource(path: String): String = "landscape/$path"
}
