-- Time zone upgrade, step 2 of 2: moves the container to the newest time zone file of the home.
-- The move starts with the container opened in upgrade mode: the root (or a non-CDB) is restarted
-- that way, a PDB is reopened that way; then it is opened normally and its data is converted. The
-- &inst and &pdb prefixes turn the lines that do not apply to the container into comments.
SET SERVEROUTPUT ON VERIFY OFF DEFINE ON
COLUMN inst_c NEW_VALUE inst NOPRINT
COLUMN pdb_c NEW_VALUE pdb NOPRINT
SELECT DECODE(SYS_CONTEXT('USERENV', 'CON_ID'), '0', ' ', '1', ' ', '--') inst_c,
       DECODE(SYS_CONTEXT('USERENV', 'CON_ID'), '0', '--', '1', '--', ' ') pdb_c
  FROM dual;
&inst SHUTDOWN IMMEDIATE
&inst STARTUP UPGRADE
&pdb ALTER PLUGGABLE DATABASE CLOSE IMMEDIATE;
&pdb ALTER PLUGGABLE DATABASE OPEN UPGRADE;
DECLARE
  db_version  NUMBER;
  new_version NUMBER;
BEGIN
  SELECT version INTO db_version FROM v$timezone_file;
  new_version := DBMS_DST.GET_LATEST_TIMEZONE_VERSION;
  IF db_version < new_version THEN
    DBMS_DST.BEGIN_UPGRADE(new_version);
  END IF;
END;
/
&inst SHUTDOWN IMMEDIATE
&inst STARTUP
&pdb ALTER PLUGGABLE DATABASE CLOSE IMMEDIATE;
&pdb ALTER PLUGGABLE DATABASE OPEN;
DECLARE
  state    VARCHAR2(128);
  failures NUMBER := 0;
BEGIN
  SELECT property_value INTO state FROM database_properties WHERE property_name = 'DST_UPGRADE_STATE';
  IF state = 'UPGRADE' THEN
    DBMS_DST.UPGRADE_DATABASE(failures);
    DBMS_DST.END_UPGRADE(failures);
  END IF;
  DBMS_OUTPUT.PUT_LINE('Time zone upgrade failures: ' || failures);
END;
/
