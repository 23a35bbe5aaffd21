package ru.pellatec.db

import java.nio.{ByteBuffer, ByteOrder}

import com.vividsolutions.jts.geom._

/**
 * Reads a SpatiaLite BLOB-Geometry (see the README), in either byte order, keeping its SRID.
 */
object SqliteGeometryParser {

  def parse(blob: Array[Byte]): Geometry = {
    val buffer = ByteBuffer.wrap(blob)
    buffer.order(if (blob(1) == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    buffer.position(2)
    // Every part is made by a factory with the blob's SRID, so the parts and whatever JTS
    // derives from them keep it too.
    val factory = new GeometryFactory(new PrecisionModel(), buffer.getInt)
    buffer.position(39)
    read(buffer, buffer.getInt, factory)
  }

  private def read(buffer: ByteBuffer, geometryClass: Int, factory: GeometryFactory): Geometry = geometryClass match {
    case 1 => factory.createPoint(coordinate(buffer))
    case 2 => factory.createLineString(coordinates(buffer))
    case 3 =>
      val rings = Array.fill(buffer.getInt)(factory.createLinearRing(coordinates(buffer)))
      factory.createPolygon(rings.head, rings.tail)
    case _ =>
      // each element is 0x69, its class and its body
      val parts = Array.fill(buffer.getInt) { buffer.get; read(buffer, buffer.getInt, factory) }
      geometryClass match {
        case 4 => factory.createMultiPoint(parts.map(_.asInstanceOf[Point]))
        case 5 => factory.createMultiLineString(parts.map(_.asInstanceOf[LineString]))
        case 6 => factory.createMultiPolygon(parts.map(_.asInstanceOf[Polygon]))
        case 7 => factory.createGeometryCollection(parts)
      }
  }

  private def coordinates(buffer: ByteBuffer): Array[Coordinate] = Array.fill(buffer.getInt)(coordinate(buffer))

  private def coordinate(buffer: ByteBuffer): Coordinate = new Coordinate(buffer.getDouble, buffer.getDouble)
}
