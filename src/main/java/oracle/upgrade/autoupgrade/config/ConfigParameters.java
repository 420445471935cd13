package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;

/**
 * The POJO class is used to provide static definition to parser for 
 * all supported AUTOUPGRADE ConfigParameters, that are written by the 
 * java code per Upgrade Config basis, and also parsed per each Upgrade
 * Config, to get the Java Object Context built and make all AUTOUPGRADE
 * parallel jobs run accordingly to Config set up.
 */
public class ConfigParameters {
	
	/** Private constructor to prevent instantiation */
	private ConfigParameters() {}
	
	/*
	 * SECTION: Local parameters
	 */
	/** Name of the database, configuration is set for */
	public static final ConfigParameter dbName = 
			ConfigParameter.newRequiredLocalParameter("dbname");
	/** Name of the ORACLE_SID in source home */
	public static final ConfigParameter sid = 
			ConfigParameter.newRequiredLocalParameter("sid");
	/** Home, where the database is located at the time */
	public static final ConfigParameter sourceHome = 
			ConfigParameter.newRequiredLocalParameter("source_home"); 
	/** Start time of the job */
	public static final ConfigParameter startTime = 
			ConfigParameter.newOptionalLocalParameter("start_time");
	/** Pluggable databases to be upgraded */
	public static final ConfigParameter pdbs = 
			ConfigParameter.newOptionalLocalParameter("pdbs");
	/** Base location, parent, for any log files, stored per Upgrade Config */
	public static final ConfigParameter logDir  =  
			ConfigParameter.newRequiredLocalParameter("log_dir"); 
	/** Checklist file */
	public static final ConfigParameter checkList = 
			ConfigParameter.newOptionalLocalParameter("checklist");
	/** Upgrade node */
	public static final ConfigParameter upgradeNode = 
			ConfigParameter.newRequiredLocalParameter("upgrade_node");
	/** Extra parameter for storing source TNS_ADMIN */
	public static final ConfigParameter sourceTnsAdminDir = 
			ConfigParameter.newOptionalLocalParameter("source_tns_admin_dir");
	/** Extra parameter for storing target TNS_ADMIN */
	public static final ConfigParameter targetTnsAdminDir = 
			ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir");
	/** Run utlrp */
	public static final ConfigParameter runUtlrp = 
			ConfigParameter.newOptionalLocalParameter("run_utlrp");
	/** Timezone Upgrade */
	public static final ConfigParameter timezoneUpg = 
			ConfigParameter.newOptionalLocalParameter("timezone_upg");
	/** deletion of a pfile entry during upgrade */
	public static final ConfigParameter delDuringUpgLocal = 
			ConfigParameter.newOptionalLocalParameter(
					"del_during_upgrade_pfile");
	/** addition of a pfile entry during upgrade */
	public static final ConfigParameter addDuringUpgLocal = 
			ConfigParameter.newOptionalLocalParameter(
					"add_during_upgrade_pfile");
	/** deletion of a pfile entry after upgrade */
	public static final ConfigParameter delAfterUpgLocal = 
			ConfigParameter.newOptionalLocalParameter(
					"del_after_upgrade_pfile");
	/** addition of a pfile entry after upgrade */
	public static final ConfigParameter addAfterUpgLocal = 
			ConfigParameter.newOptionalLocalParameter(
					"add_after_upgrade_pfile");
	/** file describing the commands to be executed before upgrade */
	public static final ConfigParameter beforeActionLocal = 
			ConfigParameter.newOptionalLocalParameter("before_action");
	/** file describing the commands to be executed after upgrade  */
	public static final ConfigParameter afterActionLocal = 
			ConfigParameter.newOptionalLocalParameter("after_action");
	/** env - file describing the variables that must be set when executing an action */
	public static final ConfigParameter env = 
			ConfigParameter.newOptionalLocalParameter("env");
	/** remove underscore parameters */
	public static final ConfigParameter removeUnderscoreParametersLocal = 
			ConfigParameter.newOptionalLocalParameter(
					"remove_underscore_parameters");
	/** Restoration option if upgrade failed */
	public static final ConfigParameter restorationLocal = 
			ConfigParameter.newOptionalLocalParameter("restoration");
	/** Target CDB */
	public static final ConfigParameter targetCdbLocal = 
			ConfigParameter.newOptionalLocalParameter("target_cdb");
	
	/*
	 * SECTION: Global parameters
	 */
	/** Optional upgrade XML file */
	public static final ConfigParameter upgradeXML = 
			ConfigParameter.newOptionalGlobalParameter("upgradexml");
	/** Global level definition of before upgrade actions */
	public static final ConfigParameter beforeActionGlobal = 
			ConfigParameter.newOptionalGlobalParameter("before_action");
	/** Global level definition of after upgrade actions */
	public static final ConfigParameter afterActionGlobal = 
			ConfigParameter.newOptionalGlobalParameter("after_action");
	/** The global log directory for all execution logs and config files */
	public static final ConfigParameter autoUpgLogDir  =  
			ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir");
	/** deletion of a pfile entry during upgrade */
	public static final ConfigParameter delDuringUpgGlobal = 
			ConfigParameter.newOptionalGlobalParameter(
					"del_during_upgrade_pfile");
	/** addition of a pfile entry during upgrade */
	public static final ConfigParameter addDuringUpgGlobal = 
			ConfigParameter.newOptionalGlobalParameter(
					"add_during_upgrade_pfile");
	/** deletion of a pfile entry after upgrade */
	public static final ConfigParameter delAfterUpgGlobal = 
			ConfigParameter.newOptionalGlobalParameter(
					"del_after_upgrade_pfile");
	/** addition of a pfile entry after upgrade */
	public static final ConfigParameter addAfterUpgGlobal = 
			ConfigParameter.newOptionalGlobalParameter(
					"add_after_upgrade_pfile");
	/** remove underscore parameters */
	public static final ConfigParameter removeUnderscoreParametersGlobal = 
			ConfigParameter.newOptionalGlobalParameter(
					"remove_underscore_parameters");
	/** Restoration option if upgrade failed */
	public static final ConfigParameter restorationGlobal = 
			ConfigParameter.newOptionalGlobalParameter("restoration");
	
	
	/*
	 * SECTION: Overrideable local parameters
	 */
	/** Target home, where source home is upgraded to release */
	public static final ConfigParameter targetHome = 
			ConfigParameter.newRequiredOverridableLocalParameter("target_home");
	/** Target version corresponding to target home */
	public static final ConfigParameter targetVersion = 
			ConfigParameter.newRequiredOverridableLocalParameter(
					"target_version", true);
	/** Target ORACLE_BASE */
	public static final ConfigParameter targetBase = 
			ConfigParameter.newRequiredOverridableLocalParameter(
					"target_base", true);
}
