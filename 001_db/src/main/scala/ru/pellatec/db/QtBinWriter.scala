/*
 * Turns an array of geometry rows into a binary geometry file and a separate R-tree index file.
 * Each non-empty line or polygon row gets a layer-specific builder, which is filled with a size, a
 * geoobject id, a label and an interior point, then added to a FileGeometryStorage. After all rows
 * are stored, glyphs are generated from labelled source layers, with ids continuing past the
 * largest row id. Only then is the storage saved and each layer's index root written to the rtree
 * file.
 */
package ru.pellatec.db

import java.io.{File, FileOutputStream}
import java.{lang, util}

import com.vividsolutions.jts.geom._
import ru.pellatec.geometry.GeoGeometry
import ru.pellatec.geometry.impl.{FileGeometryStorage, GeoGeometryBuilder}
import ru.pellatec.glyph.creator.impl.QuadTreeOverlapController
import ru.pellatec.glyph.creator.{GlyphCreator, GlyphCreatorToolkit, LayoutProperites}
import ru.pellatec.qt.GeometryToolkit
import ru.pellatec.rtree.io.STRNodeIOUtils
import ru.pellatec.tiny.stream.DataOutputStream
import ru.redstonegroup.geo.render.geom.Glyph

import scala.collection.JavaConversions._

object QtBinWriter {

  // Set once, when the object is first accessed, so the property is in place before write builds
  // any geometry.
  System.setProperty("4geo.globalScale", "0.577586207")

  // pairs of (glyph layer id, source layer id whose geometries get labelled)
  val GLYPH_LAYERS: Array[(Int, Int)] = Array(36 -> 35, 14 -> 13, 16 -> 15)

  def write(rows: Array[GeometryRow], file: String, rtree: String): Unit = {
    // Holds the largest stored row id, which is where glyph numbering starts. For example, rows up
    // to id 120 make the first glyph 121.
    var maxGeometryId: Long = 0
    val geometryStorage: FileGeometryStorage = new FileGeometryStorage(new File(file), 2)
    rows.foreach { row =>
      val id = row.id
      val layer = row.layer
      val geometry = row.geometry
      // Empty and degenerate rows are only logged and skipped. Invalid geometries are logged but
      // still stored.
      if (isEmpty(geometry)) {
        println(s"[EMPTY]: Geometry with ${id} is empty")
      } else {
        if (!geometry.isValid) {
          println(s"[INVALID]: Geometry with id ${id} is invalid in layer ${layer}")
        }
        val builder = geometry match {
          case x: LineString => lineBuilder(id, layer, x, row = row)
          case x: Polygon => polyBuilder(id, layer, x)
          case _ => throw new UnsupportedOperationException("Geometry class is not supported " + geometry.getClass.getCanonicalName)
        }
        builder.setGeometryHeight(sizeOf(row))
        builder.setGeoobjectId(geoobjectOf(row))
        builder.setLabel(labelOf(row))
        // If the interior point cannot be computed, the failure is logged and the geometry is
        // still stored, just without an internal point.
        try {
          builder.setInternalPoint(geometry.getInteriorPoint)
        } catch {
          case e: TopologyException =>
            println(s"[NO-LABEL]: Unable to achive interior point for ${id}, cause: '${e.getMessage}'")
          case e: Throwable =>
            println(s"[NO-LABEL]: Unable to achive interior point, cause ${e.getMessage}! geometryId = $id, layer = $layer, data = $geometry")
        }
        geometryStorage.addGeometry(layer, builder.geometry)
        maxGeometryId = Math.max(maxGeometryId, id)
      }
    }

    // Glyphs are built from source layers already in storage, so this must follow the row loop and
    // precede save.
    createGlyphs(geometryStorage, maxGeometryId)
    geometryStorage.save()

    println("Write rtree index file")
    val indexes = geometryStorage.getIndexes
    val outputStream = new DataOutputStream(new FileOutputStream(rtree), false)
    // For each layer, the index file holds an int layer id followed by the serialized root of that
    // layer's index.
    indexes.keySet.foreach { layerId =>
      outputStream.writeInt(layerId.intValue())
      val index = indexes.get(layerId)
      STRNodeIOUtils.writeBoundable(index.getRoot, outputStream)
    }
    outputStream.close()
  }

  /**
   * A geometry also counts as empty when it is a two-point line with equal endpoints, e.g.
   * (1,1)-(1,1), which has zero length.
   */
  def isEmpty(geometry: Geometry): Boolean = {

    if (geometry.isEmpty) {
      true
    } else {
      geometry match {
        case line: LineString if line.getCoordinates.length == 2 =>
          line.getCoordinateN(0) == line.getCoordinateN(1)
        case _ => false
      }
    }
  }

  def createGlyphs(fileGeometryStorage: FileGeometryStorage, seq: Long): Unit = {
    var id: Long = seq
    val overlapController = new QuadTreeOverlapController()
    val glyphCreator = new GlyphCreator(overlapController)
    // For each pair, glyphs are created from the line parts and label of every source geometry and
    // numbered from the shared counter. Each glyph's line string is then laid out and stored in
    // the glyph layer. One overlap controller serves all layers.
    GLYPH_LAYERS.foreach { case (layerId, directionLayerId) =>
      val layer: util.List[GeoGeometry] = fileGeometryStorage.getLayer(directionLayerId)

      val layerGlyphs = new util.ArrayList[Glyph]()
      layer.foreach { geoGeometry: GeoGeometry =>
        val generatedGlyphs = glyphCreator.create(GlyphCreatorToolkit.onlyLines(geoGeometry.getGeometry), geoGeometry.getLabel)
        generatedGlyphs.foreach { glyph =>
          id = id + 1
          glyph.setId(id)
        }
        layerGlyphs.addAll(generatedGlyphs)
      }

      layerGlyphs.foreach { glyph: Glyph =>
        glyph.createGlyphLineString(LayoutProperites.getFont, LayoutProperites.getFontrendercontext)
        fileGeometryStorage.addGeometry(layerId, GeoGeometryBuilder.glyph(glyph.getId, glyph.getJtsGeometry.asInstanceOf[Point],
          glyph.getGlyphText,
          glyph.getAngle,
          glyph.getSize,
          glyph.getLineString).geometry)
      }

      println(s"Saved glyph layer id#$layerId, glyph count: ${layerGlyphs.size()}")
    }
  }

  /**
   * Layer 40 builds a bridge whose width is sizeOf truncated to Int. Layers 10, 65539 and
   * 156849448 build railways, 490 builds tramways, and any other layer builds a plain line.
   */
  def lineBuilder(id: Long, layer: Long, geometry: LineString, row: GeometryRow): GeoGeometryBuilder = layer match {
    case 40 => GeoGeometryBuilder.bridge(id, geometry, sizeOf(row).asInstanceOf[Int]);
    case x if x == 10 || x == 65539 || x == 156849448 => GeoGeometryBuilder.railway(id, geometry)
    case 490 => GeoGeometryBuilder.tramway(id, geometry)
    case _ => GeoGeometryBuilder.line(id, geometry)
  }

  /**
   * Layer 32768 polygons become station points. Other polygons carry a convexity flag computed
   * from their coordinates.
   */
  def polyBuilder(id: Long, layer: Long, geometry: Polygon): GeoGeometryBuilder = layer match {
    case 32768 => GeoGeometryBuilder.stationPoint(id, geometry)
    case _ => GeoGeometryBuilder.polygon(id, geometry, isConvex(geometry))
  }

  def isConvex(geometry: Polygon): Boolean = GeometryToolkit.isConvex(geometry.getCoordinates)

  /**
   * Gives the height for buildings and the width for roads. Any other primitive yields 0.
   */
  def sizeOf(row: GeometryRow): Double = {
    row.primitive match {
      case v: BuildingPrimitive => v.height
      case v: RoadPrimitive => v.width
      case _ => 0
    }
  }

  /**
   * A row without a geoobject gets a null id here and an empty label from labelOf.
   */
  def geoobjectOf(row: GeometryRow): lang.Long = if (row.geoobject == null) null else row.geoobject.id

  def labelOf(row: GeometryRow): String = if (row.geoobject == null) "" else row.geoobject.label

}
