-- Removes the multi-master replication setup of the container: every master group and every
-- materialized view group is dropped from the replication catalog (the replicated tables stay), so
-- DBA_REPSITES is left empty. A catalog that is not installed is nothing to remove.
@@sqlsessstart.sql
DECLARE
  TYPE names_t IS TABLE OF VARCHAR2(128);
  groups names_t;
BEGIN
  EXECUTE IMMEDIATE 'SELECT gname FROM dba_repgroup WHERE master = ''Y''' BULK COLLECT INTO groups;
  FOR i IN 1..groups.COUNT LOOP
    EXECUTE IMMEDIATE 'BEGIN DBMS_REPCAT.DROP_MASTER_REPGROUP(gname => :g, drop_contents => FALSE, all_sites => FALSE); END;'
      USING groups(i);
  END LOOP;
  EXECUTE IMMEDIATE 'SELECT gname FROM dba_repgroup WHERE master = ''N''' BULK COLLECT INTO groups;
  FOR i IN 1..groups.COUNT LOOP
    EXECUTE IMMEDIATE 'BEGIN DBMS_REPCAT.DROP_SNAPSHOT_REPGROUP(gname => :g, drop_contents => FALSE); END;'
      USING groups(i);
  END LOOP;
EXCEPTION
  WHEN OTHERS THEN
    IF SQLCODE NOT IN (-942, -6550) THEN
      RAISE;
    END IF;
END;
/
@@sqlsessend.sql
