/*
 * transform unwraps a one-member collection, simplifies it with TopologyPreservingSimplifier at
 * the threshold, then reverses any polygon with a clockwise shell. The counters add up over every
 * call on one instance and are never reset.
 */
package ru.pellatec.simplifier

import com.vividsolutions.jts.algorithm.CGAlgorithms
import com.vividsolutions.jts.geom.util.GeometryTransformer
import com.vividsolutions.jts.geom.{Geometry, GeometryCollection, Polygon}
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier

/**
 * Simplifies geometries with the given distance tolerance, unwraps one-member collections and
 * turns clockwise polygons counter-clockwise, counting each change.
 */
class GeometrySimplifier(threshold: Double) {
  /**
   * simplifiedCount is points removed; totalPointCount is points before simplifying.
   */
  private var simplifiedCount = 0L
  private var totalPointCount = 0L
  private var gcSimplifiedCount = 0L
  private var ccwCount = 0L

  private val orienter = new GeometryTransformer {
    override def transformPolygon(polygon: Polygon, parent: Geometry): Geometry =
      if (CGAlgorithms.isCCW(polygon.getExteriorRing.getCoordinates)) polygon
      else {
        // Counts only polygons reversed; reverse flips the holes too.
        ccwCount += 1
        polygon.reverse
      }
  }

  def getSimplifiedCount: Long = simplifiedCount

  def getTotalPointCount: Long = totalPointCount

  def getGcSimplifiedCount: Long = gcSimplifiedCount

  def getCcwCount: Long = ccwCount

  /**
   * The layer changes nothing: no rule is tied to it.
   */
  def transform(layer: Long, geometry: Geometry): Geometry = {
    val single = geometry match {
      // A one-polygon MULTIPOLYGON becomes that polygon; only one level is unwrapped.
      case collection: GeometryCollection if collection.getNumGeometries == 1 =>
        gcSimplifiedCount += 1
        collection.getGeometryN(0)
      case _ => geometry
    }
    val simplified = TopologyPreservingSimplifier.simplify(single, threshold)
    // Counted on the unwrapped geometry, so unwrapping itself removes no points.
    totalPointCount += single.getNumPoints
    simplifiedCount += single.getNumPoints - simplified.getNumPoints
    orienter.transform(simplified)
  }
}
