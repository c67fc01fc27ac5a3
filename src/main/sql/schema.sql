-- The tables that the app reads. sensor.mac is written with colons (5C:CF:7F:B9:C3:56),
-- input_data.mac without them; input_data.typ: 1 temperature, 2 humidity, 4 pressure.
CREATE TABLE IF NOT EXISTS sensor (
    mac varchar(17) PRIMARY KEY,
    haslo varchar(64) NOT NULL,
    typ integer NOT NULL
);

CREATE TABLE IF NOT EXISTS input_data (
    mac varchar(12) NOT NULL,
    typ integer NOT NULL,
    wartosc_d double precision NOT NULL,
    data_czas timestamp NOT NULL
);
