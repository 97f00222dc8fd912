-- Database schema of the canteen (001_galrirex, 002_icant; 003_ips runs no SQL).
-- Only the tables and columns that the code reads or writes. MariaDB, utf8mb4, InnoDB.
-- Column names are case-insensitive in MariaDB; one spelling is used here.
-- Types are inferred from use: tinyint(1) = read with getBoolean or compared to 1 as a flag,
-- decimal(10,2) = money, date = compared with CURDATE()/'yyyy-MM-dd', datetime = times.
-- Session sql_mode needed: no ONLY_FULL_GROUP_BY; no NO_ZERO_DATE in strict mode if
-- '0000-00-00' is stored in tstravnici.PlatnostDo; no ANSI_QUOTES.

SET NAMES utf8mb4;

-- ---------------------------------------------------------------- router (001_galrirex)

CREATE TABLE rtr_terminals (
  ID                  int          NOT NULL,   -- terminal id = rtr_buttons/rtr_meals.terminal_id
  instanceNumber      int,
  Adress              int,
  Type                int,
  Mode                int,
  hasGraphicalDisplay tinyint(1),
  place_id            int,                     -- = tobjednavky.Vydejna_Id, jidlo.Id_misto
  configuration       varchar(255),            -- "S,Sd,O,So,V", or read as boolean for types 4/41
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_buttons (
  terminal_id int NOT NULL,                    -- = rtr_terminals.ID
  button      int NOT NULL,
  meal_id     int,                             -- = tchody.Chod_Id
  PRIMARY KEY (terminal_id, button)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_meals (
  terminal_id int NOT NULL,                    -- = rtr_terminals.ID
  meal_id     int NOT NULL,                    -- = tobjednavky.Chod_Id
  moreBeep    int,
  PRIMARY KEY (terminal_id, meal_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_sablony (
  id_misto     int NOT NULL,                   -- = tobjednavky.Vydejna_Id
  variant      int NOT NULL,                   -- = tobjednavky.Chod_Id
  id_kategorie int NOT NULL,                   -- 0 = every category, else tstravnici.Kategorie_Id
  priority     int,
  vydejod      datetime,                       -- read through time(); time would also work
  vydejdo      datetime,
  PRIMARY KEY (id_misto, variant, id_kategorie)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_dochazka (                    -- card reads of the attendance terminal (type 100)
  ID          int NOT NULL AUTO_INCREMENT,
  Stravnik_Id int,
  terminal_id int,                             -- = rtr_terminals.ID
  Cas         datetime,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- diners

CREATE TABLE tstravnicistat (
  Stravnik_Id       int NOT NULL,              -- = tstravnici.Stravnik_Id
  defaultVydejna    int,                       -- = tvydejny.Vydejna_Id
  StravnikJmeno     varchar(50),               -- table ambiguous (SELECT *)
  StravnikPrijmeni  varchar(50),               -- table ambiguous
  StravnikLoginName varchar(50),               -- table ambiguous (unique across the join)
  StravnikPassword  varchar(255),              -- table ambiguous (unique across the join)
  StravnikEMail     varchar(100),              -- table ambiguous (unique across the join)
  StravnikGSM       varchar(20),               -- table ambiguous (unique across the join)
  saveVydejna       tinyint(1),                -- table ambiguous (SELECT *)
  FixVyd            tinyint(1),                -- table ambiguous (unique across the join)
  DefVlastChodu_Id  int,                       -- table ambiguous (unique across the join)
  specialniPravidlo int,                       -- table ambiguous (SELECT *)
  locale            varchar(10),               -- table ambiguous (SELECT *); NULL breaks login
  inkMin            decimal(10,2),
  inkMax            decimal(10,2),
  PRIMARY KEY (Stravnik_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tstravnici (
  Stravnik_Id         int  NOT NULL,
  PlatnostOd          date NOT NULL,
  PlatnostDo          date,                    -- NULL or '0000-00-00' = open-ended
  Kategorie_Id        int,                     -- = tkategorie.Kategorie_Id, tcenik.Kategorie_Id
  Cip_Id              int,                     -- = tcipy.Cip_Id
  EvCis               varchar(20),
  hromadny            tinyint(1),
  limitKr             decimal(10,2),
  SimulaceKr          tinyint(1),
  ZpusobPlatbyMenu_Id int,
  PRIMARY KEY (Stravnik_Id, PlatnostOd)        -- rows are validity periods of one diner
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tcipy (
  Cip_Id  int NOT NULL,
  CipKod  varchar(20),                         -- compared with RIGHT(?,8)
  CipStav int,
  PRIMARY KEY (Cip_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tkategorie (
  Kategorie_Id  int NOT NULL,
  VelikostPorce int,
  PocetDot      int,
  PRIMARY KEY (Kategorie_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tvydejny (
  Vydejna_Id int NOT NULL,
  VydejnaTxt varchar(100),
  PRIMARY KEY (Vydejna_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- meals, prices, orders

CREATE TABLE tchody (
  Chod_Id         int NOT NULL,
  ChodTxt         varchar(100),
  ZkratkaChodu    varchar(20),
  CisloChodu      tinyint,                     -- read with getByte
  SymbolTerminalu varchar(10),                 -- "S", "O", "V", "Sd", "So"
  SkupChodu_Id    int,
  ZobrazitChod    tinyint(1),                  -- table ambiguous (jidlo JOIN tchody)
  PRIMARY KEY (Chod_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tcenik (
  Chod_Id        int  NOT NULL,
  Kategorie_Id   int  NOT NULL,
  PlatnostCenyOd date NOT NULL,
  PlatnostCenyDo date,                         -- NULL = open-ended
  Cena1VcetneDPH decimal(10,2),
  Cena2VcetneDPH decimal(10,2),
  DotChod        tinyint(1),
  PocetKusuDo    int,                          -- table ambiguous (tcenik/tkategorie/tstravnici)
  PRIMARY KEY (Chod_Id, Kategorie_Id, PlatnostCenyOd)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tobjednavky (
  Objednavka_Id    int NOT NULL AUTO_INCREMENT,
  Stravnik_Id      int,
  Vydejna_Id       int,
  Chod_Id          int,
  Datum            date,
  Platne           int,                        -- >= 0 valid
  Kusu             int,
  KusuC1           int,
  KusuC2           int,
  VydanoKusu       int,
  VydejPosledniCas datetime,
  ZdrojObj_Id      int,
  PRIMARY KEY (Objednavka_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE jidlo (
  Id_misto   int  NOT NULL,                    -- = rtr_terminals.place_id
  Datum      date NOT NULL,
  cid        int  NOT NULL,                    -- = tchody.Chod_Id
  jidel_max  int,
  schvaleno  tinyint(1),                       -- table ambiguous (jidlo JOIN tchody)
  PRIMARY KEY (Id_misto, Datum, cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tzasji (
  Stravnik_Id int NOT NULL,
  Chod_Id     int NOT NULL,
  PRIMARY KEY (Stravnik_Id, Chod_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- money

CREATE TABLE tuzaverka (
  Stravnik_Id     int  NOT NULL,
  DatumUzaverky   date NOT NULL,
  ZustatekKontaUz decimal(10,2),
  PRIMARY KEY (Stravnik_Id, DatumUzaverky)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tplatby (                         -- no key used by the code
  Stravnik_Id   int,
  DruhPlatby_Id int,                           -- = tdruhplatby.DruhPlatby_Id
  Castka        decimal(10,2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tdruhplatby (
  DruhPlatby_Id  int NOT NULL,
  DruhPlatbyKonto int,                         -- > 0: counts towards the account
  PRIMARY KEY (DruhPlatby_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ps_transaction (
  id             bigint NOT NULL AUTO_INCREMENT, -- read back through GeneratedKeyHolder
  os_cislo       varchar(20),                  -- the diner's EvCis
  typ_operace    varchar(2),                   -- "CR", "DB"
  sluzba_id      varchar(30),                  -- "APPL_STRAVNE_VRATKA", "UCET_INFO", ...
  castka         decimal(10,2),                -- not set by the UCET_INFO insert
  dt_create      datetime,
  terminal_id    varchar(20),                  -- "ICANTEEN"
  u_id           int,
  zdroj          int,
  stravnik_id    int,
  stav_transakce int,
  req_cnt        int,
  zustatek_d     decimal(10,2),                -- filled by the IPS side
  zustatek_a     decimal(10,2),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- misc (002_icant)

CREATE TABLE dodavatel (                       -- no key used by the code
  provozovna tinyint(1),
  nazev      varchar(100),
  ulice      varchar(100),
  obec       varchar(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE verze (                           -- updated without WHERE: one row
  iCanteen varchar(20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- the row the web app's start-up writes its version into; payment kind 1 (booked by the IPS stand-in) counts towards the account
INSERT INTO verze (iCanteen) VALUES ('');
INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (1, 1);

-- ---------------------------------------------------------------- web orders (002_icant, UserController)

CREATE TABLE tlimitobj (                       -- order deadline of a course (UserController.getLimit)
  Chod_Id      int NOT NULL,                   -- = tchody.Chod_Id
  Kategorie_Id int NOT NULL,                   -- 0 = every category, else tstravnici.Kategorie_Id
  Dnu          int,                            -- days before the day ordered (DateFunction)
  Cas          time,                           -- at this hour and minute; no row = until the day ends
  Absolutne    tinyint(1),                     -- 1: Dnu % 7 = weekday of the previous week
  SoNe         tinyint(1),                     -- relative: Saturdays and Sundays count as days
  PRIMARY KEY (Chod_Id, Kategorie_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tburza (                          -- the exchange: pieces of an order offered to others
  Objednavka_Id int NOT NULL,                  -- = tobjednavky.Objednavka_Id of the offering diner
  Kusu          int,
  PRIMARY KEY (Objednavka_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
