/*
 * The constants of a target release that the checks and the version validation read, keyed as
 * the PL/SQL of the checks names them:
 * C_ORACLE_HIGH_VERSIONFULL  the target version with four dots, e.g. 19.3.0.0.0;
 * C_ORACLE_VERSION_REPORT    the target release as reports name it: 12.2.0.1 below 18, 19 from 18 on;
 * C_UPGRADABLE_VERSIONS      the source releases that upgrade directly to it, in the same form;
 * C_LTZ_CONTENT_VER          the newest time zone file version the release ships.
 * A target newer than every known release gets the values of the newest one it is newer than.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.helpers.Utilities;

public final class ReleaseConstants {

    /**
     * Release, its direct upgrade sources, its time zone file version; oldest first.
     */
    private static final String[][] RELEASES = {
            {"12.2.0.1", "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2", "26"},
            {"18", "11.2.0.4,12.1.0.2,12.2.0.1", "31"},
            {"19", "11.2.0.4,12.1.0.2,12.2.0.1,18", "32"},
            {"21", "12.2.0.1,18,19", "35"},
    };

    private final Map<String, Object> releaseConstants = new HashMap<>();

    public ReleaseConstants(String targetVersion) {
        String[] release = RELEASES[0];
        for (String[] known : RELEASES) {
            if (Utilities.cmpVersions(targetVersion, known[0], Utilities.occurs(known[0], '.')) >= 0) {
                release = known;
            }
        }
        boolean before18 = Utilities.cmpVersions(targetVersion, "18", 0) < 0;
        releaseConstants.put("C_ORACLE_HIGH_VERSIONFULL", Utilities.convert_version_to_n_dots(targetVersion, 4));
        releaseConstants.put("C_ORACLE_VERSION_REPORT", Utilities.convert_version_to_n_dots(targetVersion, before18 ? 3 : 0));
        releaseConstants.put("C_UPGRADABLE_VERSIONS", release[1]);
        releaseConstants.put("C_LTZ_CONTENT_VER", release[2]);
    }

    public Map<String, Object> getReleaseConstants() {
        return releaseConstants;
    }
}
