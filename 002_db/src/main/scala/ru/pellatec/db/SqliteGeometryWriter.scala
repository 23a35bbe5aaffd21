/*
 * Encodes a geometry as a SpatiaLite blob, little-endian throughout: start byte, order flag, SRID,
 * envelope, 0x7C, class code, body, 0xFE end. The body recurses through collections, prefixing
 * each member with 0x69 and its own class; SqliteGeometryParser reads the result back.
 */
package ru.pellatec.db

import java.io.ByteArrayOutputStream
import java.nio.{ByteBuffer, ByteOrder}

import com.vividsolutions.jts.geom._

/**
 * Writes a geometry as a little-endian SpatiaLite BLOB-Geometry (see the README), with the
 * geometry's SRID and envelope.
 */
object SqliteGeometryWriter {

  def write(geometry: Geometry): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val envelope = geometry.getEnvelopeInternal
    // The 0x01 at byte 1 is what tells the parser to read little-endian.
    out.write(Array[Byte](0x00, 0x01))
    int(out, geometry.getSRID)
    Seq(envelope.getMinX, envelope.getMinY, envelope.getMaxX, envelope.getMaxY).foreach(double(out, _))
    out.write(0x7C)
    int(out, geometryClass(geometry))
    body(out, geometry)
    out.write(0xFE)
    out.toByteArray
  }

  /**
   * Single types are matched before the multi ones; a plain GeometryCollection, or anything else,
   * is 7.
   */
  private def geometryClass(geometry: Geometry): Int = geometry match {
    case _: Point => 1
    case _: LineString => 2
    case _: Polygon => 3
    case _: MultiPoint => 4
    case _: MultiLineString => 5
    case _: MultiPolygon => 6
    case _ => 7
  }

  private def body(out: ByteArrayOutputStream, geometry: Geometry): Unit = geometry match {
    case point: Point => coordinate(out, point.getCoordinate)
    case line: LineString => coordinates(out, line.getCoordinates)
    case polygon: Polygon =>
      // Ring count first, then each ring's coordinates, exterior first.
      int(out, 1 + polygon.getNumInteriorRing)
      coordinates(out, polygon.getExteriorRing.getCoordinates)
      (0 until polygon.getNumInteriorRing).foreach(i => coordinates(out, polygon.getInteriorRingN(i).getCoordinates))
    case collection =>
      // MULTIPOINT ((0 0), (1 1)) gives count 2, then for each point 0x69, class 1 and 16
      // coordinate bytes.
      int(out, collection.getNumGeometries)
      (0 until collection.getNumGeometries).map(collection.getGeometryN).foreach { part =>
        out.write(0x69)
        int(out, geometryClass(part))
        body(out, part)
      }
  }

  private def coordinates(out: ByteArrayOutputStream, coordinates: Array[Coordinate]) {
    int(out, coordinates.length)
    coordinates.foreach(coordinate(out, _))
  }

  private def coordinate(out: ByteArrayOutputStream, coordinate: Coordinate) {
    double(out, coordinate.x)
    double(out, coordinate.y)
  }

  private def int(out: ByteArrayOutputStream, value: Int) {
    // ByteBuffer is big-endian by default, so the order is set each time.
    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array)
  }

  private def double(out: ByteArrayOutputStream, value: Double) {
    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array)
  }
}
