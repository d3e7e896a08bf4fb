package fb

import resource.ResourceLocator

object FbLoadTaskFactory {
    /**
     * A task that reads the file at [locator] as [type]: "FbTextureAtlas" or "FbDisplayObject".
     */
    fun create(locator: ResourceLocator, type: String): FbLoadTask {
        // A new task on each call; it does nothing until started.
        return FbLoadTask(locator, type)
    }
}
