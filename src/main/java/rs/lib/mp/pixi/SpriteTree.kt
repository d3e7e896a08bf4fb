/*
 * Turns a tree of descriptor nodes into display objects whose image regions are all cut from one
 * shared texture. The constructor indexes by name every node below the root whose keyFlag reads
 * true; the key lookups build from that index, while getRoot builds and caches the whole tree
 * once. Full builds skip children that carry a keyFlag, and objects built with data carry an
 * MpFbDisplayObjectHolder so addChildByKey can later find their child descriptors and insert them
 * in descriptor order. dispose empties the index and disposes the texture, after which every key
 * lookup misses.
 */
package rs.lib.mp.pixi

import errors.ErrorReporter
import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import fb.MpFbRegion
import core.AppLog

class SpriteTree(private var texture: Texture, private val dobTree: MpFbDisplayObject) {

    private var root: DisplayObjectContainer? = null
    private var disposed = false

    private var baseScale: Float = 1f

    private var nodesByName = HashMap<String, MpFbDisplayObject>()

    init {
        // The root descriptor itself is never indexed, only its descendants.
        var i = 0
        val n = dobTree.childCount
        while (i < n) {
            indexNode(dobTree.getChild(i))
            i++
        }
    }

    private fun buildImage(node: MpFbDisplayObject): PixiImage {
        // An image node must carry a region, and x and y as well; checkNotNull throws
        // IllegalStateException without them.
        val regionValue = node.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        // Built without ignoreTextureScale, so the image takes the texture's baseScale.
        val image = PixiImage(buildTexture(regionValue))
        image.name = null
        if (node.name != null) {
            image.name = node.name
        }
        image.setX(checkNotNull(node.x).toFloat())
        image.setY(checkNotNull(node.y).toFloat())
        // NaN values leave the default in place; rotation is read only for containers, not for
        // images or movie clips.
        node.pivotX?.toFloat()?.takeIf { !it.isNaN() }?.let { image.pivotX = it }
        node.pivotY?.toFloat()?.takeIf { !it.isNaN() }?.let { image.pivotY = it }
        node.alpha?.toFloat()?.takeIf { !it.isNaN() }?.let { image.alpha = it }
        return image
    }

    private fun buildMovieClip(node: MpFbDisplayObject): FrameAnimation {
        // Frames come from the node's region list, or from its single region when the list is
        // empty.
        val frames = requireNotNull(buildTexturesForNode(node))
        val movieClip = FrameAnimation(frames.toTypedArray())
        movieClip.name = node.name
        movieClip.setX(checkNotNull(node.x).toFloat())
        movieClip.setY(checkNotNull(node.y).toFloat())
        node.pivotX?.toFloat()?.takeIf { !it.isNaN() }?.let { movieClip.pivotX = it }
        node.pivotY?.toFloat()?.takeIf { !it.isNaN() }?.let { movieClip.pivotY = it }
        node.alpha?.toFloat()?.takeIf { !it.isNaN() }?.let { movieClip.alpha = it }
        return movieClip
    }

    fun createDisplayObjectForNode(fbDob: MpFbDisplayObject): DisplayObject {
        // Type image or movieClip selects a leaf; any other type, null included, gives a plain
        // container.
        fbDob.type?.takeIf { "image" == it }?.let {
            return buildImage(fbDob)
        }
        fbDob.type?.takeIf { "movieClip" == it }?.let {
            return buildMovieClip(fbDob)
        }
        val container = DisplayObjectContainer()
        container.name = null
        if (fbDob.name != null) {
            container.name = fbDob.name
        }
        // For containers position is optional, but once x is present y must be as well.
        if (fbDob.x != null) {
            container.setX(fbDob.x!!.toFloat())
            container.setY(checkNotNull(fbDob.y).toFloat())
        }
        fbDob.pivotX?.toFloat()?.takeIf { !it.isNaN() }?.let { container.pivotX = it }
        fbDob.pivotY?.toFloat()?.takeIf { !it.isNaN() }?.let { container.pivotY = it }
        fbDob.rotation?.toFloat()?.takeIf { !it.isNaN() }?.let { container.rotation = it }
        fbDob.alpha?.toFloat()?.takeIf { !it.isNaN() }?.let { container.alpha = it }
        return container
    }

    fun buildTree(fbDob: MpFbDisplayObject): DisplayObject {
        val displayObject = createDisplayObjectForNode(fbDob)
        // Leaves are returned without children even if the descriptor lists some.
        if (displayObject !is DisplayObjectContainer) return displayObject
        var n = fbDob.childCount
        if (n <= 0) return displayObject
        var i = 0
        while (i < n) {
            val child = fbDob.getChild(i)
            // Any child with a non-null keyFlag is skipped whatever its value; such subtrees are
            // built separately through the key lookups.
            if (child.keyFlag == null) {
                val childRender = buildTree(child)
                displayObject.addChild(childRender)
            }
            i++
        }
        return displayObject
    }

    fun getRequiredByKey(key: String): DisplayObject {
        // Throws IllegalStateException for an unknown key, after createByKey has reported it.
        return checkNotNull(createByKey(key))
    }

    fun createByKey(key: String): DisplayObject? {
        val node = nodesByName[key]
        if (node == null) {
            // The disposed flag goes along because dispose empties the index, so every key misses
            // afterwards.
            ErrorReporter.setExtra("key", key)
            ErrorReporter.setExtra("SpriteTree.isDisposed", disposed)
            ErrorReporter.report(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(node)
    }

    fun createWithData(key: String?): DisplayObject? {
        // Builds only this node, not its children; the holder lets addChildByKey and
        // addChildWithDataByKey use the result as a parent.
        val node = findNode(key) ?: return null
        val displayObject = createDisplayObjectForNode(node)
        displayObject.data = MpFbDisplayObjectHolder(node)
        return displayObject
    }

    fun createSimpleByKey(key: String): DisplayObject? {
        // Like createByKey but without children and without reporting a missing key.
        val node = nodesByName[key] ?: return null
        return createDisplayObjectForNode(node)
    }

    fun getTexturesByKey(key: String): Array<SubTexture> {
        // Throws IllegalStateException when the key is unknown.
        return checkNotNull(buildTexturesForKey(key))
    }

    fun buildTexturesForKey(key: String): Array<SubTexture>? {
        val node: MpFbDisplayObject? = nodesByName[key]
        if (node == null) {
            AppLog.warning("SpriteTree.buildTexturesForKey(), node not found, key=${key}")
            return null
        }
        return buildTexturesForNode(node)?.toTypedArray()
    }

    private fun buildTexture(region: MpFbRegion): SubTexture {
        // Each call makes a new SubTexture over the shared texture, with the region's integer
        // bounds as floats.
        return SubTexture(
            texture,
            Rectangle(
                region.x.toFloat(),
                region.y.toFloat(),
                region.width.toFloat(),
                region.height.toFloat()
            )
        )
    }

    private fun buildTexturesForNode(node: MpFbDisplayObject?): ArrayList<SubTexture>? {
        if (node == null) {
            AppLog.warning("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val textures = ArrayList<SubTexture>()
        val countRegions = node.regionCount
        // A non-zero regionCount wins and frames follow region order; otherwise the single region
        // is required and checkNotNull throws without it.
        if (countRegions != 0) {
            for (regionNumber in 0 until countRegions) {
                val region = node.getRegion(regionNumber)
                val texture = buildTexture(region)
                textures.add(texture)
            }
        } else {
            val regionValue = node.region
            val texture = buildTexture(checkNotNull(regionValue))
            textures.add(texture)
        }
        return textures
    }

    fun dispose() {
        disposed = true
        nodesByName.clear()
        root = null
        // Objects built earlier keep SubTextures over this same texture, which is disposed here.
        texture.dispose()
    }

    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        // parent.data must hold an MpFbDisplayObjectHolder, as set by createWithData and
        // addChildWithDataByKey, or IllegalArgumentException is thrown; an unknown key returns
        // null.
        val parentNode = (parent.data as? MpFbDisplayObjectHolder) ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val node = parentNode.findByKey(key) ?: return null
        // The whole subtree is built, then placed among the existing children in descriptor order.
        val child = buildTree(node)
        addChildToParent(parent, child)
        return child
    }

    fun addChildWithDataByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val parentNode = (parent.data as? MpFbDisplayObjectHolder) ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val node = parentNode.findByKey(key) ?: return null
        // Only the node is built; its holder lets it serve as a parent for later key lookups.
        val child = createDisplayObjectForNode(node)
        child.data = MpFbDisplayObjectHolder(node)
        addChildToParent(parent, child)
        return child
    }

    private fun indexNode(node: MpFbDisplayObject) {
        val n = node.childCount
        for (i in 0 until n) {
            // Children are indexed before their parent; with duplicate names the last node visited
            // replaces earlier ones.
            indexNode(node.getChild(i))
        }
        if (node.keyFlag?.toBoolean() == true) {
            // Keyed nodes must have a name.
            nodesByName[checkNotNull(node.name)] = node
        }
    }

    fun getRoot(): DisplayObjectContainer {
        if (root == null) {
            // Built once and cached; the cast throws ClassCastException if the root descriptor is
            // an image or movie clip.
            root = buildTree(dobTree) as DisplayObjectContainer
        }
        return root!!
    }

    fun findNode(key: String?): MpFbDisplayObject? {
        // A null key finds nothing.
        return nodesByName[key]
    }

    companion object {
        /**
         * Finds the first existing child that comes after newChild in descriptor order; when none
         * is found, insertIndex stays at -1 and newChild goes last.
         */
        private fun insertChildAtNodeIndex(
            node: DisplayObjectContainer,
            descriptor: MpFbDisplayObject,
            newChild: DisplayObject
        ) {
            var insertIndex = -1
            val len = descriptor.childCount
            // The descriptor index keeps advancing across the children, it is not reset per child
            var j = 0
            // e.g. descriptor children A, B, C, D, existing children A, D, new child C: A matches
            // at j=0; for D the scan passes A and B and meets C at j=2, so C goes to index 1,
            // giving A, C, D.
            for (i in 0 until node.children.size) {
                // Every existing child must be a container, or the cast throws ClassCastException.
                val child = node.getChildAt(i) as DisplayObjectContainer
                while (j < len) {
                    // Meeting the current child first means the new one comes later in descriptor
                    // order, so the next existing child is tried.
                    if (descriptor.getChild(j).name == child.name) break
                    if (descriptor.getChild(j).name == newChild.name) {
                        insertIndex = i
                        break
                    }
                    j++
                }
                if (insertIndex != -1) break
            }
            if (insertIndex == -1) node.addChild(newChild) else node.addChildAt(newChild, insertIndex)
        }


        fun addChildToParent(
            parent: DisplayObjectContainer,
            newChild: DisplayObject
        ) {
            // Throws IllegalArgumentException when parent.data holds no descriptor.
            insertChildAtNodeIndex(
                parent,
                (parent.data as? MpFbDisplayObjectHolder)?.node ?: throw IllegalArgumentException("parent doesn't have fbDob"),
                newChild
            )
        }

    }
}
