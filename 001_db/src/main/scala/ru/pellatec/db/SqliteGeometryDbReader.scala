/*
 * Reads every stored geometry from an SQLite database and attaches its typed primitive and
 * labelled geoobject. read first loads the area, building and road primitive tables into one map
 * keyed by geometry id, and the geoobjects into a map keyed by infrastructure id. It then parses
 * each geometry blob and looks it up in both maps. Construct the reader with a database file path,
 * then call read to get all rows at once.
 */
package ru.pellatec.db
import org.apache.commons.dbcp.BasicDataSource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import java.sql.ResultSet
import com.vividsolutions.jts.geom.Geometry
import scala.collection.JavaConversions._
import scala.collection.mutable.HashMap

class InfrastructureLink(val infrastructureId: Long)
/**
 * read uses this for geometries with no primitive row; with infrastructure id 0, such a geometry
 * gets a geoobject only if one has infrastructure id 0.
 */
object NullInfrastructureLink extends InfrastructureLink(0)
/**
 * read always stores an InfrastructureLink in primitive; geoobject is null when no geoobject
 * matches.
 */
class GeometryRow(val id:Long, val layer:Long, val geometry: Geometry, val primitive: Any, val geoobject: Geoobject)
class BuildingPrimitive(val geometryId:Long, infrastructureId: Long, val height:Double) extends InfrastructureLink(infrastructureId)
class RoadPrimitive(val geometryId:Long, infrastructureId: Long, val width:Double) extends InfrastructureLink(infrastructureId)
class AreaPrimitive(val geometryId:Long, infrastructureId: Long) extends InfrastructureLink(infrastructureId)
class Geoobject(val id:Long, val infrastructureId: Long, val label:String);

class SqliteGeometryDbReader(database:String) {
  println("jdbc:sqlite:"+database)
  val dataSource = new BasicDataSource
  // The constructor argument is placed straight into the JDBC URL, so it is the SQLite file path.
  dataSource.setUrl("jdbc:sqlite:"+database)
  
  val template = new JdbcTemplate(dataSource)
  
  def read():Array[GeometryRow] = {
    val buildings = 
      template.query("select geometry_id, infrastructure_id, height from buildingprimitive", 
          new RowMapper[BuildingPrimitive] {
            def mapRow(rs:ResultSet, row:Int) = {
              new BuildingPrimitive(rs.getLong("geometry_id"),rs.getLong("infrastructure_id"),rs.getDouble("height"))
            }
          })
    val roads = 
      template.query("select geometry_id, infrastructure_id, width from roadprimitive", 
          new RowMapper[RoadPrimitive] {
            def mapRow(rs:ResultSet, row:Int) = {
              new RoadPrimitive(rs.getLong("geometry_id"),rs.getLong("infrastructure_id"),rs.getDouble("width"))
            }
          })
    val areas = 
      template.query("select geometry_id, infrastructure_id from areaprimitive", 
          new RowMapper[AreaPrimitive] {
            def mapRow(rs:ResultSet, row:Int) = {
              new AreaPrimitive(rs.getLong("geometry_id"),rs.getLong("infrastructure_id"))
            }
          }) 
    val primitiveMap = new HashMap[Long, InfrastructureLink]
    // Later puts overwrite earlier ones, so an id in several tables keeps the road, then building,
    // then area primitive; an id 7 in both areaprimitive and roadprimitive maps to the
    // RoadPrimitive.
    areas.foreach { p => primitiveMap.put(p.geometryId, p) }
    buildings.foreach { p => primitiveMap.put(p.geometryId, p) }
    roads.foreach { p => primitiveMap.put(p.geometryId, p) }            
    
    
    val geoobjects =
      template.query("select id, infrastructure_id, name, building_number from geoobject where infrastructure_id is not null", 
          new RowMapper[Geoobject] {
            def mapRow(rs:ResultSet, row:Int) = {new Geoobject(rs.getLong("id"), rs.getLong("infrastructure_id"), 
              { val name = rs.getString("name")
                val number = rs.getString("building_number")
                // fall back to the name when there is no building number
                if (rs.wasNull) name else number                
              }
              )}
          })
    // With duplicate infrastructure ids, toMap keeps the last geoobject returned by the query.
    val geoobjectMap = geoobjects.map(g => (g.infrastructureId, g)).toMap
    val geometries = 
      template.query("select g.id id, g.geometry geometry, g.layer_id layer_id from geometries g",
          new RowMapper[GeometryRow] {
            def mapRow(rs: ResultSet, row: Int) = {
              val id = rs.getLong("id")
              val layer = rs.getLong("layer_id")
              val blob = rs.getBytes("geometry")
              val geometry = SqliteGeometryParser.parse(blob)
              val primitive = primitiveMap.getOrElse(id, NullInfrastructureLink)
              var geoobject:Geoobject = null   
              if (geoobjectMap.contains(primitive.infrastructureId)) {
                geoobject = geoobjectMap(primitive.infrastructureId)
              }
              new GeometryRow(id, layer, geometry, primitive, geoobject)
            }
          })
    
    // Copies the Java list from JdbcTemplate into a Scala array in query order.
    geometries.toArray(Array[GeometryRow]())
  }
}
