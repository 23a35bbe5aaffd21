/*
 * Turns one map feature into a record of the geometry file: id and kind, coordinate parts, the
 * attributes set after construction, then fields only some kinds carry, chosen by the companion's
 * codes.
 */
package ru.pellatec.geometry

import java.lang

import com.vividsolutions.jts.geom.{Coordinate, Geometry, LineString, Point, Polygon}
import ru.pellatec.tiny.stream.DataOutputStream

/**
 * One record of the geometry file, with what its kind adds; the README gives its layout.
 */
class GeoGeometry(val id: Long, val kind: Int, geometry: Geometry, val convex: Boolean = false, val bridgeSize: Int = 0,
                  val text: String = "", val angle: Double = 0, val size: Double = 0, val lineString: LineString = null) {
  /**
   * Set by GeoGeometryBuilder after construction and read only by write, so they must be filled in
   * before it is called.
   */
  var height: Double = 0
  var geoobjectId: lang.Long = null
  var label: String = ""
  var internalPoint: Point = null

  def getGeometry: Geometry = geometry

  def getLabel: String = label

  def write(out: DataOutputStream) {
    out.writeLong(id)
    out.writeInt(kind)
    // A polygon gives its rings, exterior first, so one hole means 2 parts; any other geometry is
    // one part holding all its coordinates.
    val parts = geometry match {
      case polygon: Polygon => polygon.getExteriorRing +: (0 until polygon.getNumInteriorRing).map(polygon.getInteriorRingN)
      case _ => Seq(geometry)
    }
    out.writeInt(parts.size)
    parts.foreach(part => writeCoordinates(out, part.getCoordinates))
    out.writeDouble(height)
    // The flag tells a reader whether 8 more bytes follow.
    out.writeBoolean(geoobjectId != null)
    if (geoobjectId != null) out.writeLong(geoobjectId)
    out.writeString(label)
    writeCoordinates(out, if (internalPoint == null) Array() else internalPoint.getCoordinates)
    kind match {
      case GeoGeometry.POLYGON => out.writeBoolean(convex)
      case GeoGeometry.BRIDGE => out.writeInt(bridgeSize)
      case GeoGeometry.GLYPH =>
        out.writeString(text)
        out.writeDouble(angle)
        out.writeDouble(size)
        writeCoordinates(out, lineString.getCoordinates)
      case _ =>
    }
  }

  /**
   * Each coordinate is 16 bytes, x then y; any z is dropped.
   */
  private def writeCoordinates(out: DataOutputStream, coordinates: Array[Coordinate]) {
    out.writeInt(coordinates.length)
    coordinates.foreach { coordinate =>
      out.writeDouble(coordinate.x)
      out.writeDouble(coordinate.y)
    }
  }
}

object GeoGeometry {
  val LINE = 1
  val BRIDGE = 2
  val RAILWAY = 3
  val TRAMWAY = 4
  val POLYGON = 5
  val STATION_POINT = 6
  val GLYPH = 7
}
