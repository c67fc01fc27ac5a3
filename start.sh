#!/usr/bin/env bash
# Starts Sensor as a user meets it: the local PostgreSQL with the schema, a few rows of table
# sensor and recent readings of the demo sensor; the device stand-in playing two new devices; and
# the app under Robolectric, which prints each screen, saves it as target/screen.png and takes a
# user's steps, one a line, from the input (tap TEXT | type N TEXT | menu TITLE | slide N PERCENT | swipe | back | quit).
set -e
cd "$(dirname "$0")"
./db.sh
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -d sensors <<'SQL'
INSERT INTO sensor VALUES ('5C:CF:7F:B9:C3:56', 'a', 1), ('5C:CF:7F:00:00:02', 'haslo2', 2),
    ('5C:CF:7F:00:00:03', 'haslo3', 1) ON CONFLICT DO NOTHING;
DELETE FROM input_data WHERE mac = '5CCF7FB9C356';
INSERT INTO input_data SELECT '5CCF7FB9C356', r.typ, r.wartosc + m % 3, localtimestamp - m * interval '1 minute'
    FROM (VALUES (1, 21.5), (2, 45), (4, 1012.5)) r(typ, wartosc), generate_series(1, 56, 5) m;
SQL
mvn -B -q test-compile < /dev/null
java -cp target/classes devices.DeviceStandIn 5CCF7F1A2B3C:001:czujnik1:DomWiFi:siec1234 5CCF7F4D5E6F:002:rgbw1 < /dev/null &
devices=$!
trap 'kill $devices' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Dsensor.db.url=jdbc:postgresql://127.0.0.1:5432/sensors \
    -Dsensor.send.ip=127.0.0.1 -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.elnotro.sensor.sensor.AppStart
