package yo.lib.mp.model.landscape

import rs.lib.mp.file.FileSystem
import yo.lib.mp.model.YoModel
import java.util.Locale

/**
 * The landscape server, on the server root domain. A photo landscape's id is its page there,
 * "http://landscape.<root domain>/l/<short id>"; its files are under "l/<short id>/".
 */
object LandscapeServer {
    /**
     * The server's base URL: "http://landscape.<root domain>", or the system property "yo.landscape.url" when it is
     * set, e.g. "http://127.0.0.1:8080" for the stand-in server in stubs/server.
     */
    val rootUrl: String
        get() = System.getProperty("yo.landscape.url") ?: "http://landscape." + YoModel.getRootDomain()

    /**
     * The script that answers {"id": <short id>}, a landscape picked at random.
     */
    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
        get() = "$rootUrl/api/random_landscape"

    /**
     * For example, short id "abc" and file "photo.jpg" give "<rootUrl>/l/abc/photo.jpg".
     */
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = "$rootUrl/l/$shortId/$fileName"

    /**
     * The folder where the files of the landscape [shortId] are kept.
     */
    fun resolveCachePath(shortId: String): String = FileSystem.getCacheDir() + "/landscapes/" + shortId

    /**
     * Built from the root domain, not from rootUrl, so ids stay the same when yo.landscape.url is
     * set. getShortId takes back the part after "/l/".
     */
    fun resolvePhotoLandscapeId(shortId: String): String = "http://landscape." + YoModel.getRootDomain() + "/l/" + shortId

    /**
     * The short id of a photo landscape id, "" for none.
     */
    fun getShortId(landscapeId: String?): String = landscapeId?.substringAfterLast("/l/") ?: ""

    /**
     * [url] with the parameters every request carries: the user's language.
     */
    fun addBaseParams(url: String): String = url + "?lang=" + Locale.getDefault().language
}
