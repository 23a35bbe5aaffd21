package ru.pellatec.rtree.io

import java.lang

import com.vividsolutions.jts.geom.Envelope
import com.vividsolutions.jts.index.strtree.{AbstractNode, Boundable, ItemBoundable}
import ru.pellatec.tiny.stream.DataOutputStream

import scala.collection.JavaConversions._

object STRNodeIOUtils {

  /**
   * Depth first: the envelope (min x, min y, max x, max y), then for a node false, its child
   * count and each child, for an item true and the item (a record's offset in the geometry file).
   */
  def writeBoundable(boundable: Boundable, out: DataOutputStream) {
    val envelope = boundable.getBounds.asInstanceOf[Envelope]
    Seq(envelope.getMinX, envelope.getMinY, envelope.getMaxX, envelope.getMaxY).foreach(out.writeDouble)
    boundable match {
      case node: AbstractNode =>
        out.writeBoolean(false)
        out.writeInt(node.getChildBoundables.size)
        node.getChildBoundables.foreach(child => writeBoundable(child.asInstanceOf[Boundable], out))
      case item: ItemBoundable =>
        out.writeBoolean(true)
        out.writeLong(item.getItem.asInstanceOf[lang.Long])
    }
  }
}
