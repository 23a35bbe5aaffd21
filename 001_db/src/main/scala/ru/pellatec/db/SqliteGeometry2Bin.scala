/*
 * Converts geometry held in a SQLite database into a binary file and a tree file, both named on
 * the command line. After a banner it registers the SQLite driver, sets up console logging, then
 * hands the reader's result to QtBinWriter.
 */
package ru.pellatec.db

import java.sql.DriverManager

import org.apache.log4j.{ConsoleAppender, Level, LogManager, PatternLayout}
import org.sqlite.JDBC

object SqliteGeometry2Bin {

  def main(args: Array[String]) {
    version
    // Fewer than three arguments prints only the usage text; extra arguments are ignored.
    if (args.length < 3) usage
    else {
      val (database, binary, rtree) = (args(0), args(1), args(2))
      printIn(database, binary, rtree)

      DriverManager.registerDriver(new JDBC())
      initLogger

      val reader = new SqliteGeometryDbReader(database)
      val geometries = reader.read

      QtBinWriter.write(geometries, binary, rtree)

      println("Well done...")
    }
  }

  private def printIn(database: String, binary: String, rtree: String) {
    println(s"""
Work on:
    database: $database
    out: $binary $rtree
        """)
  }

  private def version() {
    println("""
Sqlite in db geometry to binary form converter
        
Version: 2012.12.26
    """)
  }

  private def usage() {
    println("""
java -jar sqlite-geometry2bin.jar db gis.geometry.bin gis.geometry.bin.tree
	      """)
  }

  private def initLogger() {
    // Resetting first drops existing appenders, leaving only the console one added below.
    LogManager.resetConfiguration

    val logger = LogManager.getRootLogger
    val layout = new PatternLayout("%d [%t] %-5p %c - %m%n")
    val consoleAppender = new ConsoleAppender(layout)
    consoleAppender.setEncoding("UTF-8")
    logger.setLevel(Level.INFO)
    logger.addAppender(consoleAppender)
  }
}
