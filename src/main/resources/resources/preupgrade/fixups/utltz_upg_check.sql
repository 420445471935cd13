-- Time zone upgrade, step 1 of 2: prepares the move of the container to the newest time zone file
-- of the home and finds the tables it affects. Nothing is done when the container already uses it.
SET SERVEROUTPUT ON
DECLARE
  db_version  NUMBER;
  new_version NUMBER;
BEGIN
  SELECT version INTO db_version FROM v$timezone_file;
  new_version := DBMS_DST.GET_LATEST_TIMEZONE_VERSION;
  IF db_version < new_version THEN
    DBMS_DST.BEGIN_PREPARE(new_version);
    DBMS_DST.FIND_AFFECTED_TABLES;
    DBMS_DST.END_PREPARE;
  END IF;
  DBMS_OUTPUT.PUT_LINE('Time zone file version ' || db_version || ', newest ' || new_version);
END;
/
