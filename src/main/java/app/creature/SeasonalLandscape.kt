/*
 * Builds a summer landscape scene with layered parallax parts, a fixed walk graph and a wind
 * model, and gives it a screen projector. doInit creates the view and every part, and stores the
 * walk graph on the landscape so creature scripts can fetch it. doLayout installs a fresh
 * projector each time it runs. doContentReady can draw the walk graph as a debug overlay inside
 * the life controller's container. doInit must run before doContentReady, doPlayChange and
 * doDispose, because they read the lateinit fields it assigns.
 */
package app.creature

import graph.WalkGraph
import geom.Projector
import geom.Vector2
import wind.WindModel
import resource.ResourceHub
import text.TextFieldFactory
import text.TextFormat
import rs.lib.mp.pixi.CircleGraphics
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.LineGraphics
import bounds.BoundsPart
import balloon.BalloonsPart
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeBook
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

class SeasonalLandscape: Landscape() {
    companion object {
    }

    /**
     * Assigned at the end of foreground setup in doInit; reading it earlier throws.
     */
    lateinit var foreground: ForegroundPart
    lateinit var balloons: BalloonsPart
    private lateinit var windModel: WindModel
    /**
     * Parent of the ground, fence, balloon, mountain, tree and pond parts; its container also
     * receives the debug overlay.
     */
    lateinit var life: VillageController
    /**
     * Read only in doContentReady, so it must be set before content becomes ready to have any
     * effect.
     */
    var debugEnabled = false

    /**
     * Draws each edge as a faint line between projected vertex positions and each vertex as a
     * labelled circle actor; checkNotNull throws if the graph is absent or an edge names a vertex
     * id the graph lacks.
     */
    private fun addDebugGraph(container: DisplayObjectContainer) {
        val walkGraph = checkNotNull(getView().getLandscape().getWalkGraph())
        val edgeCount = walkGraph.getEdgeCount()
        for (i in 0 until edgeCount) {
            val edge = checkNotNull(walkGraph.getEdge(i))
            val v0 = checkNotNull(walkGraph.getVertex(edge.getFromId())).getPosition()
            val v1 = checkNotNull(walkGraph.getVertex(edge.getToId())).getPosition()
            val line = LineGraphics()
            line.setColor(0xFFFFFF)
            line.alpha = 0.2f
            // A vertex Vector2 holds world X and Z, so screen Y is projected from height 0 and the
            // vertex's second component, placing the line on the ground.
            line.setStart(Vector2(getProjector().toScreenX(v0.getX(), v0.getY()), getProjector().toScreenY(0f, v0.getY())))
            line.setEnd(Vector2(getProjector().toScreenX(v1.getX(), v1.getY()), getProjector().toScreenY(0f, v1.getY())))
            line.setThickness(1f)

            var actor = LandscapeActor(getView(), line)
            actor.name = "debug_edge"
            container.addChild(actor)
        }
        val vertices = walkGraph.getVertices()
        // Circles are positioned through world coordinates with z-order updates on, so they sort
        // among the scene's other actors.
        for ((id, vertex) in vertices) {
            val ws = vertex.getPosition()
            val g = CircleGraphics()
            g.setColor(0xFFFFFF)
            g.alpha = 0.4f
            g.setRadius(10f)
            val actor = LandscapeActor(getView(), g)
            actor.name = "debug_node"
            actor.setZOrderUpdateEnabled(true)
            actor.setWorldX(ws.getX())
            actor.setWorldY(0f)
            actor.setWorldZ(ws.getY())
            container.addChild(actor)

            val tf = TextFieldFactory.create(TextFormat(ResourceHub.getFont(), 15))
            tf.setText(id.toString())
            // With radius 10 the label sits 5 units left and 7.5 units up from the circle's
            // origin.
            tf.setX(- g.getRadius() / 2)
            tf.setY(- g.getRadius() * 6 / 8)
            tf.pivotY = g.pivotY
            tf.setColor(0)
            tf.alpha = 1f
            tf.validate()
            actor.addChild(tf)
        }
    }

    override fun doDispose() {
        // Disposes the wind model before the base class tears down the rest of the landscape.
        windModel.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setFov(30f, 18f)
        view.setPixelScale(1f)
        view.setFocalDistance(600f)
        setView(view)
        val vectorScale = view.getVectorScale()

        // Season book at the root of the part tree: the sky, life, birds and bounds parts are
        // added to it.
        val skyBook = SpriteTreeSeasonBook("seasonBook")
        skyBook.setSeason("summer")
        skyBook.setSeasonSubfolder("season")
        view.parts.add(skyBook)

        windModel = WindModel()
        windModel.setContext(getContext())
        // Starts with the current play state; doPlayChange keeps it in sync afterwards.
        windModel.setPlay(isPlay())

        val sky: LandscapePart = SkyLayer()
        sky.setDistance(2000f)
        skyBook.add(sky)

        // Vertex ids are not contiguous and each Vector2 is world (X, Z); edges refer to these
        // ids, so renumbering a vertex means changing every addEdge that names it.
        val walkGraph = WalkGraph()
        walkGraph.addVertex(5, Vector2(-190f, 319f))
        walkGraph.addVertex(0, Vector2(-134f, 326f))
        walkGraph.addVertex(23, Vector2(-24f, 317f))
        walkGraph.addVertex(1, Vector2(118f, 317f))
        walkGraph.addVertex(21, Vector2(385f, 333f))
        walkGraph.addVertex(22, Vector2(850f, 382f))
        walkGraph.addVertex(10, Vector2(-220f, 680f))
        walkGraph.addVertex(12, Vector2(-265f, 530f))
        walkGraph.addVertex(14, Vector2(-305f, 610f))
        walkGraph.addVertex(15, Vector2(-300f, 680f))
        walkGraph.addVertex(11, Vector2(158f, 680f))
        walkGraph.addVertex(13, Vector2(180f, 610f))
        walkGraph.addVertex(20, Vector2(150f, 520f))
        walkGraph.addVertex(9, Vector2(-190f, 455f))
        walkGraph.addVertex(2, Vector2(45f, 455f))
        walkGraph.addVertex(3, Vector2(109f, 460f))
        walkGraph.addVertex(18, Vector2(226f, 435f))
        walkGraph.addVertex(7, Vector2(-316f, 505f))
        walkGraph.addVertex(8, Vector2(-700f, 670f))
        walkGraph.addEdge(0, 23)
        walkGraph.addEdge(23, 1)
        walkGraph.addEdge(1, 21)
        walkGraph.addEdge(21, 22)
        walkGraph.addEdge(0, 2)
        walkGraph.addEdge(2, 3)
        walkGraph.addEdge(3, 1)
        walkGraph.addEdge(5, 0)
        walkGraph.addEdge(5, 7)
        walkGraph.addEdge(7, 8)
        walkGraph.addEdge(7, 9)
        walkGraph.addEdge(9, 2)
        walkGraph.addEdge(3, 18)
        walkGraph.addEdge(9, 12)
        walkGraph.addEdge(12, 14)
        walkGraph.addEdge(14, 15)
        walkGraph.addEdge(15, 10)
        walkGraph.addEdge(10, 11)
        walkGraph.addEdge(11, 13)
        walkGraph.addEdge(13, 20)
        walkGraph.addEdge(20, 3)
        // Stored before any creature script is built, since WalkingCreatureActor fetches the graph
        // in its init block and fails on null.
        setWalkGraph(walkGraph)

        life = VillageController("life")
        life.setParallaxDistance(600f)
        skyBook.add(life)

        val birds = BirdsPart(600f, "birds", "ground")
        birds.species = "crow"
        birds.setVectorHeight(125f)
        birds.setDistance(900f)
        skyBook.add(birds)

        val ground = GroundPart("ground", 50f, 2000f)
        ground.fillBelow = true
        life.add(ground)

        val fenceBack = SpriteTreeBook("fenceBack", 800f)
        life.add(fenceBack)

        val balloons = BalloonsPart("balloons", "fenceBack")
        // The limit follows the vector scale: at scale 2 it becomes 1344.
        balloons.setMaxY(view.getVectorScale() * 672)
        balloons.setDistance(1400f)
        life.add(balloons)
        this.balloons = balloons

        val mountains = MountainLayer(500f)
        life.add(mountains)

        val tree = SpriteTreeBook("tree", 600f)
        life.add(tree)

        val fenceFront = SpriteTreeBook("fenceFront", 450f)
        life.add(fenceFront)

        val pond = SpriteTreeBook("pond", 450f)
        life.add(pond)

        // Added to the view's own parts rather than the season book, so it is not a child of the
        // season book.
        val foreground = ForegroundPart("foreground")
        foreground.setBottomY(-160f)
        foreground.assetPath = "landscape/foreground/burdocks"
        foreground.setParallaxDistance(300f)
        foreground.setSeason("summer")
        view.parts.add(foreground)
        this.foreground = foreground

        val bounds = BoundsPart()
        bounds.min = Vector2(500f, 628f)
        bounds.max = Vector2(1200f, 2000f)
        skyBook.add(bounds)
    }

    override fun doContentReady() {
        super.doContentReady()
        if (debugEnabled) {
            // Runs after super so the life container exists and the overlay is added on top of
            // loaded content.
            addDebugGraph(life.container)
        }
    }

    override fun doLayout() {
        super.doLayout()
        val view = getView()
        // A new projector is built each layout, so the centre follows the current view width after
        // a resize.
        val projector = Projector()
        val dx = -130f
        // The fixed offset is scaled too: at vector scale 2 the offset is -260.
        projector.setOffsetX(getView().getVectorScale() * dx)
        projector.setCenterX(getView().getWidth() / 2)
        projector.setGroundY(getView().getVectorScale() * 740)
        projector.setFocalLengthX(300f)
        projector.setFocalLengthY(300f)
        view.setProjector(projector)
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
    }

}
