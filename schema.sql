CREATE TABLE geometries (id INTEGER PRIMARY KEY, geometry BLOB, layer_id INTEGER);
CREATE TABLE buildingprimitive (geometry_id INTEGER, infrastructure_id INTEGER, height REAL);
CREATE TABLE roadprimitive (geometry_id INTEGER, infrastructure_id INTEGER, width REAL);
CREATE TABLE areaprimitive (geometry_id INTEGER, infrastructure_id INTEGER);
CREATE TABLE geoobject (id INTEGER PRIMARY KEY, infrastructure_id INTEGER, name TEXT, building_number TEXT);
