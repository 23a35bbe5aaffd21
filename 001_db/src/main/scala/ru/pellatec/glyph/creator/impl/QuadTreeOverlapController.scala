package ru.pellatec.glyph.creator.impl

import com.vividsolutions.jts.geom.Envelope
import com.vividsolutions.jts.index.quadtree.Quadtree
import ru.redstonegroup.geo.render.geom.Glyph

import scala.collection.JavaConversions._

/**
 * Keeps the envelopes of the glyphs kept so far in a quadtree.
 */
class QuadTreeOverlapController {
  private val kept = new Quadtree

  /**
   * Keeps the glyph, and answers true, when its envelope (its baseline's, widened by half its
   * size) overlaps none kept before.
   */
  def add(glyph: Glyph): Boolean = {
    val envelope = new Envelope(glyph.getLineString.getEnvelopeInternal)
    envelope.expandBy(glyph.getSize / 2)
    val free = !kept.query(envelope).exists(_.asInstanceOf[Envelope].intersects(envelope))
    if (free) kept.insert(envelope, envelope)
    free
  }
}
