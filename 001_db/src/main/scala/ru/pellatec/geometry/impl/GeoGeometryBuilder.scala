/*
 * Each factory wraps a new GeoGeometry with the kind code for its shape, so callers never pass
 * kind numbers; the setters then fill in, in place, the attributes that write reads, and return
 * nothing, so they are called one by one.
 */
package ru.pellatec.geometry.impl

import java.lang

import com.vividsolutions.jts.geom.{LineString, Point, Polygon}
import ru.pellatec.geometry.GeoGeometry
import ru.pellatec.geometry.GeoGeometry._

class GeoGeometryBuilder(val geometry: GeoGeometry) {

  def setGeometryHeight(height: Double) { geometry.height = height }

  def setGeoobjectId(id: lang.Long) { geometry.geoobjectId = id }

  /** A geoobject with neither name nor building number gives a null label: it is stored empty. */
  def setLabel(label: String) { geometry.label = Option(label).getOrElse("") }

  def setInternalPoint(point: Point) { geometry.internalPoint = point }
}

object GeoGeometryBuilder {

  def line(id: Long, line: LineString) = new GeoGeometryBuilder(new GeoGeometry(id, LINE, line))

  def bridge(id: Long, line: LineString, size: Int) = new GeoGeometryBuilder(new GeoGeometry(id, BRIDGE, line, bridgeSize = size))

  def railway(id: Long, line: LineString) = new GeoGeometryBuilder(new GeoGeometry(id, RAILWAY, line))

  def tramway(id: Long, line: LineString) = new GeoGeometryBuilder(new GeoGeometry(id, TRAMWAY, line))

  /**
   * Only this kind stores convex; the other factories leave it false.
   */
  def polygon(id: Long, polygon: Polygon, convex: Boolean) = new GeoGeometryBuilder(new GeoGeometry(id, POLYGON, polygon, convex))

  def stationPoint(id: Long, polygon: Polygon) = new GeoGeometryBuilder(new GeoGeometry(id, STATION_POINT, polygon))

  /**
   * The point becomes the record's one part, and lineString the baseline written after angle and
   * size.
   */
  def glyph(id: Long, point: Point, text: String, angle: Double, size: Double, lineString: LineString) =
    new GeoGeometryBuilder(new GeoGeometry(id, GLYPH, point, text = text, angle = angle, size = size, lineString = lineString))
}
