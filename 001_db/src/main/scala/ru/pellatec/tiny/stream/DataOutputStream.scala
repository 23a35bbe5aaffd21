package ru.pellatec.tiny.stream

import java.io.{BufferedOutputStream, OutputStream}

/**
 * Writes numbers in the byte order asked and counts the bytes written.
 */
class DataOutputStream(out: OutputStream, littleEndian: Boolean) {
  private val data = new java.io.DataOutputStream(new BufferedOutputStream(out))
  // counted here, as java.io.DataOutputStream.size stops at Int.MaxValue
  private var count = 0L

  /** The bytes written so far: the offset of what is written next. */
  def size: Long = count

  def writeBoolean(value: Boolean) { data.writeBoolean(value); count += 1 }

  def writeInt(value: Int) { data.writeInt(if (littleEndian) Integer.reverseBytes(value) else value); count += 4 }

  def writeLong(value: Long) { data.writeLong(if (littleEndian) java.lang.Long.reverseBytes(value) else value); count += 8 }

  def writeDouble(value: Double) { writeLong(java.lang.Double.doubleToLongBits(value)) }

  /** Its UTF-8 byte count as an int, then those bytes. */
  def writeString(value: String) {
    val bytes = value.getBytes("UTF-8")
    writeInt(bytes.length)
    data.write(bytes)
    count += bytes.length
  }

  def close() { data.close() }
}
