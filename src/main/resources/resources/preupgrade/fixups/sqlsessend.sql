-- Ends the session settings of sqlsessstart.sql.
ALTER SESSION SET "_ORACLE_SCRIPT" = FALSE;
