/*
 * Replaces the geometry of every row in the geometries table with a simplified copy. One pooled
 * data source feeds both a transaction manager and a JdbcTemplate, so the query and all updates
 * run in the single transaction that simplifyGeometries opens. Rows are decoded, simplified per
 * layer and re-encoded while being read, then written back by id. Call close afterwards to release
 * the pool.
 */
package ru.pellatec.db

import java.sql.ResultSet
import org.springframework.jdbc.core.{RowMapper, JdbcTemplate}
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.apache.commons.dbcp.BasicDataSource
import org.springframework.transaction.support.{TransactionCallback, TransactionTemplate}
import org.springframework.transaction.TransactionStatus
import ru.pellatec.simplifier.GeometrySimplifier
import scala.collection.JavaConverters._

class SqliteSimplifier(database: String, threshold: Double) {
  println("jdbc:sqlite:" + database)
  val dataSource = new BasicDataSource
  dataSource.setUrl("jdbc:sqlite:" + database)

  val transactionManager = new DataSourceTransactionManager(dataSource)

  val transactionTemplate = new TransactionTemplate(transactionManager)

  /**
   * Because the template shares the manager's data source, its statements join the open
   * transaction rather than autocommitting.
   */
  val template = new JdbcTemplate(transactionManager.getDataSource)

  def simplifyGeometries() {
    transactionTemplate.execute(new TransactionCallback[Unit] {
      def doInTransaction(status: TransactionStatus) {
        simplify()
      }
    })
  }

  private def simplify() {

    val geometrySimplifier = new GeometrySimplifier(threshold)

    // read and simplify every geometry first, then write the results back
    val simplified = template.query("select id, geometry, layer_id from geometries", new RowMapper[(Long, Array[Byte])]() {
      def mapRow(rs: ResultSet, row: Int): (Long, Array[Byte]) = {
        val id = rs.getLong("id")
        val layer = rs.getLong("layer_id")
        val geometryBlob = rs.getBytes("geometry")
        val geometry = SqliteGeometryParser.parse(geometryBlob)
        val simplified = geometrySimplifier.transform(layer, geometry)
        val simplifiedBlob = SqliteGeometryWriter.write(simplified)
        return (id, simplifiedBlob)
      }
    })

    simplified.asScala.foreach {
      case (id, blob) => {
        val updated = template.update("update geometries set geometry = ? where id = ?", blob, id.asInstanceOf[Object])
        // If no row matched the id, the exception makes the transaction template roll back every
        // update already made.
        if (updated == 0) {
          throw new IllegalStateException("Unable to update geometry with id " + id)
        }
      }
    }

    // The percentage is computed in Double: counts of 250 and 1000 print 25.0, and a total of zero
    // prints NaN or Infinity.
    println("Simplified point count: " + geometrySimplifier.getSimplifiedCount +
      ", percent: " + (100.0 * geometrySimplifier.getSimplifiedCount / geometrySimplifier.getTotalPointCount) + "%")
    println("Geometry collection simplified count: " + geometrySimplifier.getGcSimplifiedCount)
    println("CCW fixed count: " + geometrySimplifier.getCcwCount)
    println("Well done...")
  }

  def close() {
    dataSource.close()
  }
}
