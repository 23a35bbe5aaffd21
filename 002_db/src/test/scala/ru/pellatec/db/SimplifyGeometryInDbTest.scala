/*
 * One test writes three shapes to a fresh SQLite database, runs SimplifyGeometryInDb with
 * tolerance 0.1 and parses the stored blobs to check each row was replaced. The other checks the
 * blob format against SpatiaLite's own bytes, a hand-built big-endian point, and a
 * writer-to-parser round trip of all seven classes.
 */
package ru.pellatec.db

import java.io.File
import java.nio.ByteBuffer
import java.sql.DriverManager

import com.vividsolutions.jts.algorithm.CGAlgorithms
import com.vividsolutions.jts.geom.{LineString, Polygon}
import com.vividsolutions.jts.io.WKTReader
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SimplifyGeometryInDbTest {

  @Test def simplifiesEveryGeometryInPlace() {
    val db = File.createTempFile("simplify", ".db")
    val connection = DriverManager.getConnection("jdbc:sqlite:" + db)
    connection.createStatement.executeUpdate(Source.fromFile("../schema.sql").mkString)
    val insert = connection.prepareStatement("insert into geometries (id, geometry, layer_id) values (?, ?, 1)")
    // The zigzag's middle points lie 0.01 off the line between its ends, under 0.1, so 2 points
    // remain; the square runs clockwise and must come back reversed; the one-member multipolygon
    // must come back as its already counter-clockwise polygon.
    Seq("LINESTRING (0 0, 1 0.01, 2 0, 3 0.01, 4 0)", "POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))",
      "MULTIPOLYGON (((20 0, 30 0, 30 10, 20 10, 20 0)))").zipWithIndex.foreach { case (wkt, id) =>
      insert.setInt(1, id)
      insert.setBytes(2, SqliteGeometryWriter.write(new WKTReader().read(wkt)))
      insert.executeUpdate()
    }
    connection.close()

    SimplifyGeometryInDb.main(Array(db.getPath, "0.1"))

    // Ordered by id, so list index matches insert order.
    val read = DriverManager.getConnection("jdbc:sqlite:" + db).createStatement
      .executeQuery("select geometry from geometries order by id")
    val geometries = Iterator.continually(read).takeWhile(_.next).map(rs => SqliteGeometryParser.parse(rs.getBytes(1))).toList
    assertEquals(2, geometries(0).asInstanceOf[LineString].getNumPoints)
    assertTrue(CGAlgorithms.isCCW(geometries(1).asInstanceOf[Polygon].getExteriorRing.getCoordinates))
    assertEquals("POLYGON ((20 0, 30 0, 30 10, 20 10, 20 0))", geometries(2).toText)
  }

  @Test def blobFormat() {
    // written by SpatiaLite: MULTIPOLYGON(((20 0, 30 0, 30 10, 20 10, 20 0))), SRID 4326
    val spatialite = "0001E6100000000000000000344000000000000000000000000000003E4000000000000024407C06000000010000" +
      "0069030000000100000005000000000000000000344000000000000000000000000000003E40000000000000000000000000" +
      "00003E4000000000000024400000000000003440000000000000244000000000000034400000000000000000FE"
    // Each hex pair becomes one byte.
    val parsed = SqliteGeometryParser.parse(spatialite.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray)
    assertEquals("MULTIPOLYGON (((20 0, 30 0, 30 10, 20 10, 20 0)))", parsed.toText)
    assertEquals(4326, parsed.getSRID)

    // 2 + 4 + 32 + 1 + 4 + 16 + 1 = 60 bytes exactly; the 0 at byte 1 selects big-endian, which is
    // also ByteBuffer's default.
    val bigEndian = ByteBuffer.allocate(60).put(0: Byte).put(0: Byte).putInt(3857).putDouble(1).putDouble(2)
      .putDouble(1).putDouble(2).put(0x7C: Byte).putInt(1).putDouble(1).putDouble(2).put(0xFE.toByte).array
    assertEquals("POINT (1 2)", SqliteGeometryParser.parse(bigEndian).toText)
    assertEquals(3857, SqliteGeometryParser.parse(bigEndian).getSRID)

    // The polygon has a hole, so interior rings are covered; the SRID set before writing must
    // survive.
    Seq("POINT (1 2)", "LINESTRING (0 0, 1 1)", "POLYGON ((0 0, 1 0, 1 1, 0 0), (0.2 0.1, 0.8 0.1, 0.8 0.7, 0.2 0.1))",
      "MULTIPOINT ((0 0), (1 1))", "MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))", "MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)))",
      "GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (0 0, 1 1))").foreach { wkt =>
      val geometry = new WKTReader().read(wkt)
      geometry.setSRID(32637)
      val roundTrip = SqliteGeometryParser.parse(SqliteGeometryWriter.write(geometry))
      assertEquals(wkt, roundTrip.toText)
      assertEquals(32637, roundTrip.getSRID)
    }
  }
}
