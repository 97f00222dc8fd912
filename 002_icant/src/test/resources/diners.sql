-- Diners 4001 (valid; LDAP jnovak), 4002 (expired; LDAP pstary), 4003 (locked chip); ids 4000-4999
DELETE FROM tstravnici WHERE Stravnik_Id BETWEEN 4000 AND 4999;
DELETE FROM tstravnicistat WHERE Stravnik_Id BETWEEN 4000 AND 4999;
DELETE FROM tcipy WHERE Cip_Id BETWEEN 4000 AND 4999;
DELETE FROM tkategorie WHERE Kategorie_Id BETWEEN 4000 AND 4999;
DELETE FROM tvydejny WHERE Vydejna_Id BETWEEN 4000 AND 4999;
DELETE FROM tchody WHERE Chod_Id BETWEEN 4000 AND 4999;
DELETE FROM tcenik WHERE Chod_Id BETWEEN 4000 AND 4999;
DELETE FROM tobjednavky WHERE Stravnik_Id BETWEEN 4000 AND 4999;
DELETE FROM tplatby WHERE Stravnik_Id BETWEEN 4000 AND 4999;
DELETE FROM tuzaverka WHERE Stravnik_Id BETWEEN 4000 AND 4999;
DELETE FROM ps_transaction WHERE stravnik_id BETWEEN 4000 AND 4999;
DELETE FROM tdruhplatby WHERE DruhPlatby_Id = 1;
INSERT INTO tdruhplatby VALUES (1, 1);
DELETE FROM jidlo WHERE Id_misto BETWEEN 4000 AND 4999;
DELETE FROM verze;
INSERT INTO verze VALUES ('');
DELETE FROM dodavatel;
INSERT INTO dodavatel VALUES (1, 'Jidelna 4', 'Kuchynska 4', 'Brno');
INSERT INTO tvydejny VALUES (4001, 'Vydejna 4');
INSERT INTO tkategorie VALUES (4001, 1, 1);
INSERT INTO tchody (Chod_Id, ChodTxt, SymbolTerminalu) VALUES (4001, 'Obed 4', 'O'), (4002, 'Svacina 4', 'Sd');
-- lunch subsidised (20, beyond the limits 45), snack not subsidised (15)
INSERT INTO tcenik VALUES (4001, 4001, '2020-01-01', NULL, 20, 45, 1, 1), (4002, 4001, '2020-01-01', NULL, 10, 15, 0, NULL);
INSERT INTO tcipy VALUES (4001, '40014001', 0), (4002, '40024002', 0), (4003, '40034003', 1);
INSERT INTO tstravnici (Stravnik_Id, PlatnostOd, PlatnostDo, Kategorie_Id, Cip_Id, EvCis, SimulaceKr, ZpusobPlatbyMenu_Id) VALUES
 (4001, '2020-01-01', NULL, 4001, 4001, 'E4001', 0, 1), (4002, '2020-01-01', '2021-01-01', 4001, 4002, 'E4002', 0, 1),
 (4003, '2020-01-01', '0000-00-00', 4001, 4003, 'E4003', 0, 1);
INSERT INTO tstravnicistat (Stravnik_Id, defaultVydejna, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, locale, inkMin, inkMax, StravnikEMail) VALUES
 (4001, 4001, 'Jan', 'Novak', 'jnovak', 'heslo1', 'cs', 0, 100, 'jnovak@canteen.example'), (4002, 4001, 'Petr', 'Stary', 'pstary', 'heslo2', 'cs', 0, 100, NULL),
 (4003, 4001, 'Eva', 'Zamcena', 'ezamcena', 'heslo3', 'cs', 0, 100, NULL);
-- 30 paid in; today two lunches and a snack, not yet split into KusuC1/KusuC2
INSERT INTO tplatby VALUES (4001, 1, 30);
INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, KusuC1, KusuC2, VydanoKusu, ZdrojObj_Id) VALUES
 (4001, 4001, 4001, CURDATE(), 1, 2, 0, 0, 0, 1), (4001, 4001, 4002, CURDATE(), 1, 1, 0, 0, 0, 1);
INSERT INTO jidlo (Id_misto, Datum, cid, jidel_max, schvaleno) VALUES (4001, CURDATE(), 4001, 10, 1);
