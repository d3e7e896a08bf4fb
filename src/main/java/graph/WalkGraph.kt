package graph

import geom.Vector2

/**
 * The paths that creatures walk: vertices at ground positions (world x, depth z) under ids set by hand, and edges
 * between them.
 */
class WalkGraph {
    class Vertex(private val position: Vector2) {
        fun getPosition(): Vector2 = position
    }

    class Edge(private val fromId: Int, private val toId: Int) {
        fun getFromId(): Int = fromId

        fun getToId(): Int = toId
    }

    /**
     * Insertion ordered, so getVertices iterates in the order vertices were added.
     */
    private val vertices = LinkedHashMap<Int, Vertex>()
    private val edges = ArrayList<Edge>()

    fun addVertex(id: Int, position: Vector2) {
        // Adding an id a second time replaces its position; edges keep referring to the id.
        vertices[id] = Vertex(position)
    }

    /**
     * Both vertices must have been added.
     */
    fun addEdge(fromId: Int, toId: Int) {
        // Edges are stored as given, from and to; a duplicate or a reverse edge is added as a
        // separate edge.
        require(vertices.containsKey(fromId) && vertices.containsKey(toId)) { "WalkGraph.addEdge(), vertex missing, $fromId-$toId" }
        edges.add(Edge(fromId, toId))
    }

    fun getVertex(id: Int): Vertex? = vertices[id]

    fun getVertices(): Map<Int, Vertex> = vertices

    fun getEdgeCount(): Int = edges.size

    /**
     * Null for an index outside 0 until getEdgeCount.
     */
    fun getEdge(index: Int): Edge? = edges.getOrNull(index)
}
