/*
 * Loads the landscape_share sprite tree from the assets with SpriteTreeDiskLoadTask and checks how
 * its description becomes display objects. It covers which nodes go into the root tree, the
 * transforms, textures and alphas copied onto them, frame animations, key lookups that return null
 * when the key is absent, and the order of children added one at a time.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteTreeTest {
    private fun names(c: DisplayObjectContainer) = c.children.map { it.name }

    @Test
    fun loadsTheShareTreeAndBuildsItsNodes() {
        val task = SpriteTreeDiskLoadTask(testRenderer(), "landscape/share/landscape_share", 4)
        task.start()
        runUntil { task.isFinished() }
        assertTrue(task.isSuccess())
        val tree = checkNotNull(task.spriteTree)

        // key-flagged children (EasterEggSymbol, flag) are left out of the whole tree
        val root = tree.getRoot()
        assertEquals(listOf("ground"), names(root))
        val ground = root.getChildAt(0) as DisplayObjectContainer
        assertEquals(100f, ground.getY())
        // Rotation is compared within 1e-6 because float arithmetic need not give exactly 0.1.
        assertEquals(0.1f, ground.rotation, 1e-6f)
        val grass = ground.getChildAt(0) as PixiImage
        assertEquals(64f, grass.requireTextureRegion().texture.width.toFloat())
        assertEquals(48f, grass.requireTextureRegion().region.x)

        val egg = tree.createByKey("EasterEggSymbol") as DisplayObjectContainer
        assertEquals(listOf("colorLayer", "spots", "outline"), names(egg))
        assertEquals(8f, egg.pivotX)
        assertEquals(0.5f, egg.getChildAt(1).alpha)

        val flag = tree.createByKey("flag") as FrameAnimation
        assertEquals(2, flag.frameCount)
        assertEquals(56f, flag.subTextures[1].region.x)

        assertNull(tree.createByKey("missing"))

        // children added one by one by key land in the order of the description
        val bare = tree.createWithData("EasterEggSymbol") as DisplayObjectContainer
        // createWithData builds the node alone, so its children have to come through
        // addChildByKey.
        assertEquals(0, bare.children.size)
        tree.addChildByKey(bare, "colorLayer")
        tree.addChildByKey(bare, "outline")
        tree.addChildByKey(bare, "spots")
        assertEquals(listOf("colorLayer", "spots", "outline"), names(bare))
        // An unknown key yields null rather than throwing.
        assertNull(tree.addChildByKey(bare, "missing"))
    }
}
