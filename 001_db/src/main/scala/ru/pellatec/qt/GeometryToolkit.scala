package ru.pellatec.qt

import com.vividsolutions.jts.algorithm.CGAlgorithms
import com.vividsolutions.jts.geom.Coordinate

object GeometryToolkit {

  /**
   * True when every turn along the ring (its last coordinate repeats the first) goes the same
   * way, collinear points aside.
   */
  def isConvex(coordinates: Array[Coordinate]): Boolean = {
    val n = coordinates.length - 1
    (0 until n).map(i => CGAlgorithms.orientationIndex(coordinates(i), coordinates((i + 1) % n), coordinates((i + 2) % n)))
      .filter(_ != 0).distinct.size < 2
  }
}
