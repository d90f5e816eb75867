-- Source of assets/databases/compass.db, the lookup tables that MainActivity and
-- Compass.Device read. build/aapt.sh turns it into the database file the app ships.
CREATE TABLE stop_points (location_code INTEGER PRIMARY KEY, display_name TEXT NOT NULL, comment TEXT);
CREATE TABLE fare_products (product_id INTEGER PRIMARY KEY, display_name TEXT NOT NULL,
    is_daypass INTEGER NOT NULL DEFAULT 0, is_exit INTEGER NOT NULL DEFAULT 0);
CREATE TABLE operators (operator_id INTEGER PRIMARY KEY, transfer_time INTEGER NOT NULL,
    in_system_time INTEGER NOT NULL, display_name TEXT NOT NULL);
CREATE TABLE places (place_id INTEGER PRIMARY KEY, display_name TEXT NOT NULL, address TEXT);
CREATE TABLE devices (machine_number INTEGER, machine_type INTEGER, compass_location INTEGER,
    location_code INTEGER, machine_code INTEGER, place_id INTEGER REFERENCES places (place_id));

INSERT INTO stop_points VALUES (10, 'Central Station', 'rail, bus exchange');
INSERT INTO stop_points VALUES (11, 'Harbour Front', 'rail, ferry');
INSERT INTO stop_points VALUES (12, 'University', 'rail');
INSERT INTO stop_points VALUES (23, 'Airport', 'rail, fare zone boundary');
INSERT INTO stop_points VALUES (31, 'Riverside', 'rail');
INSERT INTO stop_points VALUES (40, 'North Quay Ferry', 'ferry');

INSERT INTO fare_products VALUES (129, '1 Zone', 0, 0);
INSERT INTO fare_products VALUES (130, '2 Zone', 0, 0);
INSERT INTO fare_products VALUES (131, '3 Zone', 0, 0);
INSERT INTO fare_products VALUES (132, 'DayPass', 1, 0);
INSERT INTO fare_products VALUES (134, 'Exit Fare', 0, 1);

INSERT INTO operators VALUES (1, 90, 120, 'Rapid Rail');
INSERT INTO operators VALUES (2, 90, 120, 'Harbour Ferry');
INSERT INTO operators VALUES (4, 90, 90, 'City Bus');
INSERT INTO operators VALUES (5, 90, 90, 'Express Bus');
INSERT INTO operators VALUES (7, 90, 90, 'Community Shuttle');
INSERT INTO operators VALUES (11, 90, 90, 'Night Bus');

INSERT INTO places VALUES (1, 'Central Station', '1 Station Square');
INSERT INTO places VALUES (2, 'Harbour Front', '20 Quay Road');
INSERT INTO places VALUES (3, 'University', '5 College Walk');

INSERT INTO devices VALUES (10123, 1, 10, 0, 10123, 1);
INSERT INTO devices VALUES (10234, 2, 10, 10, 10234, 1);
INSERT INTO devices VALUES (11107, 1, 11, 0, 11107, 2);
INSERT INTO devices VALUES (11251, 2, 11, 11, 11251, 2);
INSERT INTO devices VALUES (12262, 2, 12, 12, 12262, 3);
