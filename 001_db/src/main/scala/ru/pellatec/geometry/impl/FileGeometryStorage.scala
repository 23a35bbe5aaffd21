package ru.pellatec.geometry.impl

import java.io.{File, FileOutputStream}
import java.{lang, util}

import com.vividsolutions.jts.index.strtree.STRtree
import ru.pellatec.geometry.GeoGeometry
import ru.pellatec.tiny.stream.DataOutputStream

import scala.collection.JavaConversions._

/**
 * Keeps the records by layer in the order added; only save() touches the file, writing them as
 * the README says and putting each record's envelope, with its offset, into its layer's STRtree.
 */
class FileGeometryStorage(file: File, version: Int) {
  private val layers = new util.TreeMap[lang.Long, util.List[GeoGeometry]]
  private val indexes = new util.TreeMap[lang.Long, STRtree]

  def addGeometry(layer: Long, geometry: GeoGeometry) {
    layers.computeIfAbsent(layer, _ => new util.ArrayList[GeoGeometry]).add(geometry)
  }

  def getLayer(id: Long): util.List[GeoGeometry] = layers.getOrDefault(id, new util.ArrayList[GeoGeometry])

  def getIndexes: util.Map[lang.Long, STRtree] = indexes

  def save() {
    val out = new DataOutputStream(new FileOutputStream(file), false)
    out.writeInt(version)
    out.writeInt(layers.size)
    layers.foreach { case (layer, geometries) =>
      val index = new STRtree
      out.writeInt(layer.intValue)
      out.writeInt(geometries.size)
      geometries.foreach { geometry =>
        index.insert(geometry.getGeometry.getEnvelopeInternal, out.size: lang.Long)
        geometry.write(out)
      }
      indexes.put(layer, index)
    }
    out.close()
  }
}
