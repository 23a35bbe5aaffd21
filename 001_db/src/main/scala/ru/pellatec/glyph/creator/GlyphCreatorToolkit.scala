/*
 * Keeps a geometry's direct LineString members; a lone LineString yields just itself.
 */
package ru.pellatec.glyph.creator

import com.vividsolutions.jts.geom.{Geometry, LineString}

object GlyphCreatorToolkit {

  def onlyLines(geometry: Geometry): Seq[LineString] =
    (0 until geometry.getNumGeometries).map(geometry.getGeometryN).collect { case line: LineString => line }
}
