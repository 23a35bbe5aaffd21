/*
 * Builds a SQLite database from the shared schema plus extra SQL, stores WKT shapes as SpatiaLite
 * blobs, runs SqliteGeometry2Bin and reads its two files back by hand; JUnit makes a new instance
 * per test, so each test has its own temp directory.
 */
package ru.pellatec.db

import java.io.{ByteArrayInputStream, DataInputStream, File, FileInputStream}
import java.nio.file.Files
import java.sql.DriverManager

import com.vividsolutions.jts.geom.LineString
import com.vividsolutions.jts.io.WKTReader
import org.junit.Assert._
import org.junit.Test
import ru.pellatec.glyph.creator.GlyphCreator
import ru.pellatec.glyph.creator.impl.QuadTreeOverlapController

import scala.io.Source

class SqliteGeometry2BinTest {
  private val dir = Files.createTempDirectory("geometry2bin").toFile
  private val (bin, tree) = (new File(dir, "gis.geometry.bin"), new File(dir, "gis.geometry.bin.tree"))

  private def convert(sql: String, geometries: (String, Int)*) {
    val db = new File(dir, "test.db").getPath
    val connection = DriverManager.getConnection("jdbc:sqlite:" + db)
    connection.createStatement.executeUpdate(Source.fromFile("../schema.sql").mkString + sql)
    val insert = connection.prepareStatement("insert into geometries values (?, ?, ?)")
    geometries.zipWithIndex.foreach { case ((wkt, layer), id) =>
      insert.setInt(1, id + 1)
      insert.setBytes(2, SqliteGeometryWriter.write(new WKTReader().read(wkt)))
      insert.setInt(3, layer)
      insert.executeUpdate()
    }
    connection.close()
    SqliteGeometry2Bin.main(Array(db, bin.getPath, tree.getPath))
  }

  private def string(in: DataInputStream) = new String(Array.fill(in.readInt)(in.readByte), "UTF-8")

  @Test def convertsDatabaseToGeometryAndTreeFiles() {
    convert("insert into buildingprimitive values (1, 100, 25.5); insert into geoobject values (7, 100, 'Main', '12');" +
      "insert into roadprimitive values (2, 200, 8); insert into geoobject values (8, 200, 'Long road', null);",
      "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))" -> 1, "LINESTRING (0 100, 1000 100)" -> 35, "LINESTRING (5 5, 5 5)" -> 35)

    val bytes = Files.readAllBytes(bin.toPath)
    val stream = new ByteArrayInputStream(bytes)
    val in = new DataInputStream(stream)
    assertEquals(2, in.readInt)
    // After the leading 2 come a layer count, then per layer its number and its record count.
    val records = for (_ <- 1 to in.readInt; layer <- Seq(in.readInt); _ <- 1 to in.readInt) yield {
      // Bytes consumed so far are the record's offset, as stored in the tree.
      val offset = bytes.length - stream.available
      val (id, kind) = (in.readLong, in.readInt)
      (1 to in.readInt).foreach(_ => in.skipBytes(in.readInt * 16))
      val height = in.readDouble
      if (in.readBoolean) in.readLong
      val label = string(in)
      in.skipBytes(in.readInt * 16)
      // Polygons add a flag; glyphs add text, angle and size, then baseline coordinates.
      val text = kind match {
        case 5 => in.readBoolean; ""
        case 7 => val text = string(in); in.skipBytes(16); in.skipBytes(in.readInt * 16); text
        case _ => ""
      }
      offset.toLong -> (layer, id, height, label, text)
    }
    // Expected: the building with height 25.5 and label 12, the road with 8 and its name, nothing
    // for the zero-length line, and a glyph of the road's name, id 3, in layer 36.
    assertEquals(Seq((1, 1L, 25.5, "12", ""), (35, 2L, 8.0, "Long road", ""), (36, 3L, 0.0, "", "Long road")),
      records.map(_._2))

    val index = new DataInputStream(new FileInputStream(tree))
    assertEquals(1, index.readInt)
    // Skips the root's four envelope doubles and its false node flag, 33 bytes.
    index.skipBytes(33)
    assertEquals(1, index.readInt)
    // Skips the child's 32-byte envelope; its true flag marks an item, whose offset must find the
    // building's record.
    index.skipBytes(32)
    assertTrue(index.readBoolean)
    assertEquals(1L, records.toMap.apply(index.readLong)._2)
  }

  @Test def pointGeometryFailsTheWriteBeforeAnyFile() {
    try {
      convert("", "POINT (1 1)" -> 1)
      fail()
    } catch {
      // Only this exception passes, and no geometry file may exist yet.
      case _: UnsupportedOperationException => assertFalse(bin.exists)
    }
  }

  @Test def glyphRules() {
    val creator = new GlyphCreator(new QuadTreeOverlapController)
    val Seq(short, long) = Seq("LINESTRING (0 0, 5 0)", "LINESTRING (0 0, 1000 0)").map(new WKTReader().read(_).asInstanceOf[LineString])
    // A 5-unit line is shorter than the label's baseline, so no glyph is made.
    assertEquals(0, creator.create(Seq(short), "Long road").size)
    assertEquals(1, creator.create(Seq(long), "Long road").size)
    // The controller kept the first glyph, so the same spot now overlaps.
    assertEquals(0, creator.create(Seq(long), "Long road").size)
  }
}
