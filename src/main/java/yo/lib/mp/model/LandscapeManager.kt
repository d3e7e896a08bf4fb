package yo.lib.mp.model

import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.RandomLandscapeController

/**
 * The model's landscapes: the random landscape's controller.
 */
class LandscapeManager {
    /**
     * Made with the manager, so the controller reaches back to it through manager.
     */
    val randomController: RandomLandscapeController = AndroidRandomLandscapeController(this)
}
