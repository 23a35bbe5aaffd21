package ru.pellatec.glyph.creator

import java.awt.Font
import java.awt.font.FontRenderContext

/**
 * The label font, and the global scale read once from the system property 4geo.globalScale
 * (1 when unset): font units times the scale are map units.
 */
object LayoutProperites {
  val globalScale: Double = System.getProperty("4geo.globalScale", "1").toDouble
  private val font = new Font(Font.SANS_SERIF, Font.PLAIN, 12)
  private val fontRenderContext = new FontRenderContext(null, true, true)

  def getFont: Font = font

  def getFontrendercontext: FontRenderContext = fontRenderContext
}
