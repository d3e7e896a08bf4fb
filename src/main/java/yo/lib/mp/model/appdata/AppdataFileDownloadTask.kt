package yo.lib.mp.model.appdata

import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.MpFile

/**
 * Downloads the appdata file at [serverPath] into the same path under the cache's "appdata" folder; [timestamp]
 * is the file's version on the server, sent with the URL so that a new version is not taken from a cache.
 */
class AppdataFileDownloadTask(serverPath: String, timestamp: Long) : FileDownloadTask(
    AppdataServer.resolveUrl(serverPath) + "?" + timestamp,
    MpFile(FileSystem.getCacheDir(), "appdata/" + serverPath.substringBeforeLast("/", ""))
)
