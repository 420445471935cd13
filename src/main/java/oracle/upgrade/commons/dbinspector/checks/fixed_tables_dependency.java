/*
 * Warns when objects not maintained by Oracle depend on X$ fixed tables, found by joining
 * dependency$ to v$fixed_table. The generated PL/SQL first counts such objects and the synonyms
 * that point at them, leaving out names starting with QT or AQ, and prints SUCCESS when the count
 * is zero. Otherwise it opens a cursor over the same objects and synonyms and prints one line: the
 * newline-separated list, then '#', then the count.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "bspeckha", fixable = false, lastModified = "02/28/2019")
public class fixed_tables_dependency extends Check
{
    /**
     * Applies to every source version, with no minimum or maximum, and runs among the prechecks
     * with warning severity; no fix is offered.
     */
    public fixed_tables_dependency(ChecksEngine engine)
    {
	super(engine);
	PDBCompatible = true;
	fixable = false;
	minIncVersion = "NONE";
	maxExcVersion = "NONE";
	introducedInRelease = "20.1";
	stage = Stage.PRECHECKS;
	severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
	
	// The count query runs through EXECUTE IMMEDIATE, so its literals use doubled quotes, while
	// the listing cursor is static SQL with single quotes. An object and each synonym to it are
	// counted separately. The listing matches synonyms on owner and table name together, while the
	// count matches on table name alone, so the number of listed lines need not equal the count.
	// Lines read 'VIEW APP.V1' for ordinary objects, 'PUBLIC type name' for PUBLIC-owned ones, and
	// 'APP SYNONYM S1' for synonyms.
	String checkCode = engine.assemble(
		"DECLARE",  
		"  depend_object_count NUMBER := 0;",
		"  dependency_text     VARCHAR2(256):='';",
		"  dependency_string   VARCHAR2(4000);",
		"  c_deplist          SYS_REFCURSOR;",
		"",
		"BEGIN",
                "    EXECUTE IMMEDIATE",
                "        'select sum(depobj) from (",
                "         select count(distinct(o.owner||o.object_type||o.object_name)) depobj",
		"         from sys.dba_objects o,  sys.v$fixed_table f, sys.dependency$ d",
		"         where f.object_id=d.p_obj#",
		"         and d.d_obj#=o.object_id",
		"           and o.oracle_maintained=''N'' ",
                "         and o.object_name not like ''QT%''",
		"         and o.object_name not like ''AQ%''",
		"         and f.name like ''X$%''",
		"         UNION ALL",
		"         select count(distinct owner||synonym_name) depobj",
		"         from dba_synonyms ",
		"         where table_name in (select o.object_name",
		"         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
		"         where f.object_id=d.p_obj#",
		"         and d.d_obj#=o.object_id",
		"         and o.oracle_maintained=''N''",
		"         and o.object_name not like ''QT%''",
		"         and o.object_name not like ''AQ%''",
		"         and f.name like ''X$%''))'",
		"    INTO depend_object_count;",
		
		"  IF (depend_object_count=0)",
		"  THEN",
		"    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		"  ELSE",
		
		"     OPEN c_deplist FOR",
		"           select distinct decode(o.owner,'PUBLIC',o.owner||' ',o.object_type||' ')||decode(o.owner,'PUBLIC',o.object_type||' ',o.owner||'.')||o.object_name",
		"         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
		"         where f.object_id=d.p_obj#",
		"         and d.d_obj#=o.object_id",
		"         and o.oracle_maintained='N'",
		"         and o.object_name not like 'QT%'",
		"         and o.object_name not like 'AQ%'",
		"         and f.name like 'X$%'",
		"         UNION ALL",
                "         select distinct decode(s.owner,'PUBLIC',s.owner||' SYNONYM ',s.owner||' SYNONYM ')||s.synonym_name",
		"         from dba_synonyms s",
		"         where(table_owner, table_name) in (",
		"         select o.owner,o.object_name ",
		"         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
		"         where f.object_id=d.p_obj#",
		"         and d.d_obj#=o.object_id",
		"         and o.oracle_maintained='N'",
		"         and o.object_name not like 'QT%'",
		"         and o.object_name not like 'AQ%'",
		"         and f.name like 'X$%');",
		"        LOOP ",
		"             BEGIN",
		"            FETCH c_deplist INTO  dependency_text;",
		"            EXIT WHEN c_deplist%NOTFOUND;",
		"                    dependency_string:=dependency_string||chr(10)||dependency_text;",
		"        EXCEPTION",
		"                     WHEN VALUE_ERROR THEN -- filled up dependency_string string, so just show what is there",
		"                DBMS_OUTPUT.PUT_LINE(dependency_string || ' (incomplete list)#' || depend_object_count);",
		"                CLOSE c_deplist;",
		"                RETURN;",
		"             END;",
		"        END LOOP;",
		"     CLOSE c_deplist;",
		"                DBMS_OUTPUT.PUT_LINE(dependency_string || '#' || depend_object_count);",
		"  END IF;",
		"END fixed_tables_dependency_check;",
		"/"
		);
                
		// dependency_string starts as NULL, so the list begins with a newline. When an append
		// would pass 4000 characters, VALUE_ERROR is caught inside the loop, the text kept so far
		// is printed followed by ' (incomplete list)#count', and the cursor is closed before the
		// block returns.
		return Action.newPlSqlAction(checkCode);
    }
}
