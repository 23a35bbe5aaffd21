package ru.redstonegroup.geo.render.geom

import java.awt.Font
import java.awt.font.FontRenderContext

import com.vividsolutions.jts.geom.{Coordinate, Geometry, LineString, Point}
import ru.pellatec.glyph.creator.LayoutProperites

/**
 * A label on the map: its text, anchor point, angle in radians and size in map units.
 */
class Glyph(text: String, point: Point, angle: Double, size: Double) {
  private var id: Long = 0
  private var lineString: LineString = _

  def setId(id: Long) { this.id = id }

  def getId: Long = id

  def getGlyphText: String = text

  def getJtsGeometry: Geometry = point

  def getAngle: Double = angle

  def getSize: Double = size

  def getLineString: LineString = lineString

  /**
   * The text's baseline: as long as the text's width in the font times the global scale,
   * centred on the anchor along the angle.
   */
  def createGlyphLineString(font: Font, frc: FontRenderContext) {
    val half = font.getStringBounds(text, frc).getWidth * LayoutProperites.globalScale / 2
    val (dx, dy, anchor) = (half * Math.cos(angle), half * Math.sin(angle), point.getCoordinate)
    lineString = point.getFactory.createLineString(
      Array(new Coordinate(anchor.x - dx, anchor.y - dy), new Coordinate(anchor.x + dx, anchor.y + dy)))
  }
}
