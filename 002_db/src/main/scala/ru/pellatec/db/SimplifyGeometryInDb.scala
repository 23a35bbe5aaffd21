/*
 * Command-line entry: given a SQLite database path and a numeric threshold, it checks that the
 * file exists, registers the SQLite JDBC driver, simplifies the stored geometries and closes the
 * pool.
 */
package ru.pellatec.db

import java.io.File
import org.sqlite.JDBC
import java.sql.DriverManager

object SimplifyGeometryInDb {

  def main(args: Array[String]) {
    printVersion()
    if (args.length < 2) {
      printUsage()
      return
    }
    val dataBase = args(0)
    // A non-numeric threshold throws NumberFormatException here, before the file is checked.
    val threshold = args(1).toDouble
    if (!new File(dataBase).exists()) {
      println("File: " + dataBase + " does not exists")
      return
    }
    DriverManager.registerDriver(new JDBC())
    val simplifier: SqliteSimplifier = new SqliteSimplifier(dataBase, threshold)
    simplifier.simplifyGeometries()
    simplifier.close()
  }

  def printUsage() {
    println("Usage: java -jar sqlite-geometry-simplifier db threshold")
  }

  def printVersion() {
    println("\nGeometry simplifier in sqlite db\n \nVersion: 2012.12.25\n    ")
  }
}
