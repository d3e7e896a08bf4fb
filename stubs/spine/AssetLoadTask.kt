// Stand-in for the skeletal-animation runtime's loader (spine): reads the placeholder skeleton files from the
// app's assets on the worker thread and makes their SpineObject. The texture atlas is not read: skeletons show as
// placeholder shapes.
package spine

import core.Platform
import java.io.IOException
import resource.PathResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.WorkerTask

/**
 * Loads the skeletons at [skeletonPaths] (the first is shown at the start) for the atlas at [atlasPath].
 * A skeleton file has a line "shape <rgb hex> <width> <height>" and a line "<name> <seconds>" for each animation;
 * lines starting with # are comments.
 */
class AssetLoadTask(renderer: MpPixiRenderer, atlasPath: String, private val skeletonPaths: Array<String>) :
    WorkerTask(Platform.getWorkerThreadController()) {
    private var data: List<SkeletonData>? = null
    private var model: SpineObject? = null

    fun getModel(): SpineObject? = model

    override fun doRun() {
        data = skeletonPaths.map { read(it) }
    }

    override fun doRunFinish() {
        model = SpineObject(checkNotNull(data))
    }

    private fun read(path: String): SkeletonData {
        val lines = try {
            PathResourceLocator(path).openStream().bufferedReader().use { it.readLines() }
        } catch (e: IOException) {
            throw RsError("error", "Skeleton load error", "path=$path, $e")
        }
        var shape = listOf("ff00ff", "10", "10")
        val animations = HashMap<String, Float>()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val words = line.split(Regex("\\s+"))
            if (words[0] == "shape") shape = words.drop(1) else animations[words[0]] = words[1].toFloat()
        }
        return SkeletonData(path, shape[0].toInt(16), shape[1].toFloat(), shape[2].toFloat(), animations)
    }
}
