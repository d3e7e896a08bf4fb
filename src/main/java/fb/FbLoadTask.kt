package fb

import core.Platform
import java.io.DataInputStream
import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.task.WorkerTask

/**
 * Reads a `.bin` description on the worker thread; [getResult] gives an [MpFbTextureAtlas] or an [MpFbDisplayObject].
 *
 * The file is big-endian, as java.io.DataOutputStream writes it; a string is writeUTF's form, "" standing for none.
 * - FbTextureAtlas: int count, then per region: string name, int x, y, width, height.
 * - FbDisplayObject: one node: string name, string type, boolean keyFlag, float x, y, pivotX, pivotY, alpha,
 *   rotation (NaN standing for none), int region count, per region int x, y, width, height (a single region is the
 *   node's region, more are its frames), int child count, then each child node.
 */
class FbLoadTask(private val locator: ResourceLocator, private val type: String) :
    WorkerTask(Platform.getWorkerThreadController()) {
    /**
     * Null until doRun ends without an exception; an object of the kind named by type.
     */
    private var result: Any? = null

    init {
        // The name carries the type and the locator, so the error log shows which file is being
        // read.
        setName("FbLoadTask, $type, $locator")
    }

    fun getResult(): Any? = result

    override fun doRun() {
        result = try {
            // The reads must follow the writer's field order exactly: one field out of step shifts
            // every later field. use closes the stream on failure too.
            DataInputStream(locator.openStream().buffered()).use { read(it) }
        } catch (e: Exception) {
            // Any failure, such as a short file, a bad string or an unknown type, ends the task
            // with this error, and result stays as it was.
            throw RsError("error", "Can't read $type", "$locator: $e")
        }
    }

    /**
     * The atlas name is read before readRegion runs, because arguments are evaluated first, so it
     * precedes its four ints as the file has it.
     */
    private fun read(input: DataInputStream): Any = when (type) {
        "FbTextureAtlas" -> MpFbTextureAtlas(List(input.readInt()) { readRegion(input, input.readUTF()) })
        "FbDisplayObject" -> readNode(input)
        else -> throw IllegalArgumentException("unknown type $type")
    }

    private fun readRegion(input: DataInputStream, name: String?): MpFbRegion {
        // Kotlin evaluates the arguments left to right, so the ints are read in file order: x, y,
        // width, height.
        return MpFbRegion(name, input.readInt(), input.readInt(), input.readInt(), input.readInt())
    }

    private fun readNode(input: DataInputStream): MpFbDisplayObject {
        // An empty string in the file gives null, so a name can never be "".
        fun string() = input.readUTF().ifEmpty { null }
        // This applies to every float, not only rotation: NaN in x, y, pivot or alpha also gives
        // null.
        fun number() = input.readFloat().takeIf { !it.isNaN() }
        val name = string()
        val type = string()
        // Only a true flag is kept, as the text "true"; false gives null.
        val keyFlag = if (input.readBoolean()) "true" else null
        val x = number()
        val y = number()
        val pivotX = number()
        val pivotY = number()
        val alpha = number()
        val rotation = number()
        val regions = List(input.readInt()) { readRegion(input, null) }
        // Children are read depth first, each one whole before the next, so the nesting depth of
        // the file is the recursion depth.
        val children = List(input.readInt()) { readNode(input) }
        // One region goes to region and an empty frame list; two or more go to the frame list with
        // region null; none leaves both empty.
        return MpFbDisplayObject(
            name, type, keyFlag, x, y, pivotX, pivotY, alpha, rotation,
            regions.singleOrNull(), if (regions.size > 1) regions else emptyList(), children
        )
    }
}
