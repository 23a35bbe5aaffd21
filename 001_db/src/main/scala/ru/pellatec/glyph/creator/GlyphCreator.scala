package ru.pellatec.glyph.creator

import java.util

import com.vividsolutions.jts.geom.LineString
import com.vividsolutions.jts.linearref.LengthLocationMap
import ru.pellatec.glyph.creator.impl.QuadTreeOverlapController
import ru.redstonegroup.geo.render.geom.Glyph

/**
 * Puts one glyph of the whole label at the middle of each line at least as long as the label,
 * angled along the line there, unless it overlaps a glyph kept before.
 */
class GlyphCreator(overlapController: QuadTreeOverlapController) {

  def create(lines: Seq[LineString], label: String): util.List[Glyph] = {
    val glyphs = new util.ArrayList[Glyph]
    if (!label.isEmpty) lines.foreach { line =>
      val middle = LengthLocationMap.getLocation(line, line.getLength / 2)
      val glyph = new Glyph(label, line.getFactory.createPoint(middle.getCoordinate(line)), middle.getSegment(line).angle,
        LayoutProperites.getFont.getSize2D * LayoutProperites.globalScale)
      glyph.createGlyphLineString(LayoutProperites.getFont, LayoutProperites.getFontrendercontext)
      if (line.getLength >= glyph.getLineString.getLength && overlapController.add(glyph)) glyphs.add(glyph)
    }
    glyphs
  }
}
