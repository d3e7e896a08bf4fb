/*
 * Downloads a zipped sprite tree through a child FileDownloadTask whose loader is ServerLoadTask,
 * and caches it as a .bin and a .png named after the cache key. Loading is skipped when both files
 * already exist in the load directory or its secondary directory. Otherwise the archive is
 * unzipped with its entries renamed to the cache key and checked; the zip is then deleted and
 * older versions of the tree are purged. Any failure deletes partial output and finishes with an
 * error.
 */
package rs.lib.mp.pixi

import i18n.LocalizedStrings
import core.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileLoadTask
import rs.lib.mp.file.FileNameUtil
import rs.lib.mp.file.MpFile
import rs.lib.mp.file.MpFileFilter
import rs.lib.mp.file.ZipUtil
import rs.lib.mp.task.CompositeTask

class SpriteTreeDownloadTask(private val fileName: String, private val version: Int, url: String, localDir: MpFile) : CompositeTask() {

	/**
	 * Text after the last '?', so "a.zip?v=2" gives "v=2"; null when the URL has none.
	 */
	val queryString: String? by lazy {
		val queryStringPos = url.lastIndexOf("?")
		if (queryStringPos != -1) {
			url.substring(queryStringPos + 1)
		} else null
	}
	/**
	 * File name, version and query string joined by underscores, e.g. "trees", 3 and "v=2" give
	 * "trees_3_v=2".
	 */
	val cacheKey: String by lazy {
		var cacheKeyCandidate = "${fileName}_$version"
		if (queryString != null) cacheKeyCandidate += "_$queryString"
		cacheKeyCandidate
	}
	val downloadTask = FileDownloadTask(url, localDir)

	init {
		downloadTask.setBuilder { ServerLoadTask() }
		downloadTask.setName("SpriteTreeDownloadTask.download()")
		add(downloadTask)
	}

	private inner class ServerLoadTask : FileLoadTask() {

		override fun onFileReady() {
			unzipFiles(resultFile)
		}

		/**
		 * The secondary directory is consulted only when both files aren't already in the load
		 * directory, and its answer then decides.
		 */
		override fun isResultReady(): Boolean {
			val binFileName = cacheKey + ".bin"
			val pngFileName = cacheKey + ".png"
			var binFile = MpFile(dir.path, binFileName)
			var pngFile = MpFile(dir.path, pngFileName)
			if (binFile.exists() && pngFile.exists()) return true
			val fallbackDir = secondaryDir
			if (fallbackDir != null) {
				binFile = MpFile(fallbackDir.path, binFileName)
				pngFile = MpFile(fallbackDir.path, pngFileName)
			}
			return binFile.exists() && pngFile.exists()
		}

		private fun finishPreparation() {
		}

		private fun prepareFiles() {
			purgeOldVersions()
			finishPreparation()
		}

		private inner class AcceptAllFileFilter : MpFileFilter {
			override fun accept(file: MpFile): Boolean {
				return true
			}
		}

		// Deletes files of this sprite tree that belong to another cache key
		private fun purgeOldVersions() {
			val filter: MpFileFilter = AcceptAllFileFilter()
			val dir: MpFile = this.dir
			val files = dir.listFiles(filter)
			if (files == null) return
			for (file: MpFile in files) {
				val name = file.name
				AppLog.debug("file: " + file.name)
				// With cache key "trees_3", "trees_2.png" is deleted while "trees_3.bin" is kept;
				// a name matches by prefix only.
				if (name.startsWith(fileName)) {
					val baseName = FileNameUtil.removeExtension(name)
					if (cacheKey != baseName) {
						AppLog.debug("old version file detected, name=$name, purging...")
						file.delete()
					}
				}
			}
		}

		private fun unzipFiles(resultFile: MpFile?) {
			val zipFile = checkNotNull(resultFile)
			var foundCount = 0
			var pngFound = false
			var binFound = false
			val finishOp: (String) -> String?
			// Maps each zip entry to its output name; null rejects the archive
			finishOp = finish@{ inFileName: String ->
				val pos = inFileName.lastIndexOf(".")
				if (pos == -1) {
					failWithError("File extension not found", "inFileName=$inFileName")
					return@finish null
				}
				// The extension is taken after the last dot, so "a.b.png" becomes
				// "<cacheKey>.png"; extensions other than png and bin are renamed too and still
				// count toward the limit of two.
				val extension = inFileName.substring(pos + 1)
				if ("png" == extension) {
					if (pngFound) {
						failWithError("png already seen", "")
						return@finish null
					}
					pngFound = true
				}
				if ("bin" == extension) {
					if (binFound) {
						failWithError("bin already seen", "")
						return@finish null
					}
					binFound = true
				}
				val outFileName = String.format("%s.%s", cacheKey, extension)
				if (++foundCount > 2) {
					failWithError("too many files", "outFileName=$outFileName")
					return@finish null
				}
				outFileName
			}
			val error = ZipUtil.unzip(zipFile, dir, finishOp)
			if (error != null) {
				val message = checkNotNull(error.message)
				val details = checkNotNull(error.details)
				failWithError(message, details)
			} else if (foundCount == 0) {
				failWithError("No files found", "")
			} else {
				// These checks throw IllegalStateException if the two accepted entries weren't a
				// bin and a png, e.g. a png and a txt.
				val binFile = MpFile(dir.path, String.format("%s.bin", cacheKey))
				check(binFile.exists()) {
					"onFilesReady(), binFile missing, file=$binFile"
				}
				val pngFile = MpFile(dir.path, String.format("%s.png", cacheKey))
				check(pngFile.exists()) {
					"onFilesReady(), pngFile missing, file=$pngFile"
				}
				// Purging runs only after both new files exist, so a failed download never removes
				// the previous version.
				zipFile.delete()
				prepareFiles()
			}
		}

		/**
		 * Removes the zip and any bin or png already written under the cache key, so a partial
		 * result can't satisfy isResultReady later, then ends the task with a localized error; a
		 * failure during cleanup is reported with the message suffixed " 2".
		 */
		private fun failWithError(message: String, details: String) {
			AppLog.warning("SpriteTreeServerLoadTask.unzipFiles(), $message, zipUrl=$resultFile, $details")
			try {
				AppLog.debug("b, resultFile=$resultFile")
				val zipFile = checkNotNull(resultFile)
				AppLog.debug("c")
				zipFile.delete()
				AppLog.debug("d")
				val binFile = MpFile(dir.path, String.format("%s.bin", cacheKey))
				AppLog.debug("e")
				if (binFile.exists()) {
					AppLog.debug("f")
					binFile.delete()
					AppLog.debug("g")
				}
				val pngFile = MpFile(dir.path, String.format("%s.png", cacheKey))
				if (pngFile.exists()) {
					pngFile.delete()
				}
				AppLog.debug("h")
			} catch (e: Exception) {
				errorFinish(RsError("error", LocalizedStrings.get("Landscape load error") + " 2"))
				e.printStackTrace()
			}
			AppLog.debug("i")
			errorFinish(RsError("error", LocalizedStrings.get("Landscape load error")))
		}
	}
}
