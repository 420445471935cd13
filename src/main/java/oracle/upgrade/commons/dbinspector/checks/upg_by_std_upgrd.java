/*
 * Tells which components the standard upgrade will upgrade in the container: every component of
 * the registry that is not removed or switched off. checkCode queries DBA_REGISTRY through the
 * sql helper and returns SUCCESS when there is none, otherwise the components as a table (id, name,
 * version, status) made by the engine's serializer.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class upg_by_std_upgrd extends Check {

    public upg_by_std_upgrd(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Each row is one '@'-joined string with the four fields of the header.
        String query = engine.assemble(
                "SELECT comp_id||'@'||comp_name||'@'||version||'@'||status",
                "  FROM sys.dba_registry",
                " WHERE status NOT IN ('REMOVED', 'REMOVING', 'OPTION OFF')",
                " ORDER BY comp_id;");
        List<String> components = sql.quickSQL(conName, query);
        if (components.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        String header = "Component@Name@Version@Status";
        return Action.newJavaResult(engine.serializeTable(components, "@", header));
    }
}
