/*
 * Builds one fixed collection of check objects for a ChecksEngine and hands it out on request. The
 * constructor stores the engine and then fills the collection, passing that same engine to every
 * check it creates. The collection keeps insertion order, so the order of the add calls is the
 * order callers see when they iterate getChecks. Nothing else fills the collection, so a new check
 * must be imported and added in initChecksList.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.upgrade.commons.dbinspector.checks.amd_exists;
import oracle.upgrade.commons.dbinspector.checks.apex_manual_upgrade;
import oracle.upgrade.commons.dbinspector.checks.apex_patch;
import oracle.upgrade.commons.dbinspector.checks.apex_upgrade_msg;
import oracle.upgrade.commons.dbinspector.checks.apex_version_5;
import oracle.upgrade.commons.dbinspector.checks.appl_principal;
import oracle.upgrade.commons.dbinspector.checks.archive_mode_on;
import oracle.upgrade.commons.dbinspector.checks.audit_records;
import oracle.upgrade.commons.dbinspector.checks.audtab_enc_ts;
import oracle.upgrade.commons.dbinspector.checks.awr_dbids_present;
import oracle.upgrade.commons.dbinspector.checks.case_insensitive_auth;
import oracle.upgrade.commons.dbinspector.checks.compatible_not_set;
import oracle.upgrade.commons.dbinspector.checks.compatible_parameter;
import oracle.upgrade.commons.dbinspector.checks.conc_res_mgr;
import oracle.upgrade.commons.dbinspector.checks.cycle_number;
import oracle.upgrade.commons.dbinspector.checks.data_mining_object;
import oracle.upgrade.commons.dbinspector.checks.db_block_size;
import oracle.upgrade.commons.dbinspector.checks.dbms_stats_method_opt;
import oracle.upgrade.commons.dbinspector.checks.default_resource_limit;
import oracle.upgrade.commons.dbinspector.checks.depend_usr_tables;
import oracle.upgrade.commons.dbinspector.checks.desupport_rac_on_se;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.dir_symlinks;
import oracle.upgrade.commons.dbinspector.checks.dv_simulation;
import oracle.upgrade.commons.dbinspector.checks.eds_exists;
import oracle.upgrade.commons.dbinspector.checks.em_present;
import oracle.upgrade.commons.dbinspector.checks.enabled_indexes_tbl;
import oracle.upgrade.commons.dbinspector.checks.exclusive_mode_auth;
import oracle.upgrade.commons.dbinspector.checks.exf_rul_exists;
import oracle.upgrade.commons.dbinspector.checks.files_backup_mode;
import oracle.upgrade.commons.dbinspector.checks.files_need_recovery;
import oracle.upgrade.commons.dbinspector.checks.fixed_tables_dependency;
import oracle.upgrade.commons.dbinspector.checks.flash_recovery_area_setup;
import oracle.upgrade.commons.dbinspector.checks.hidden_params;
import oracle.upgrade.commons.dbinspector.checks.invalid_laf;
import oracle.upgrade.commons.dbinspector.checks.invalid_objects_exist;
import oracle.upgrade.commons.dbinspector.checks.invalid_sys_tabledata;
import oracle.upgrade.commons.dbinspector.checks.invalid_usr_tabledata;
import oracle.upgrade.commons.dbinspector.checks.javavm_jit_memory;
import oracle.upgrade.commons.dbinspector.checks.javavm_status;
import oracle.upgrade.commons.dbinspector.checks.job_table_integrity;
import oracle.upgrade.commons.dbinspector.checks.jvm_mitigation_patch;
import oracle.upgrade.commons.dbinspector.checks.mandatory_upgrade_changes;
import oracle.upgrade.commons.dbinspector.checks.min_archive_dest_size;
import oracle.upgrade.commons.dbinspector.checks.min_recovery_area_size;
import oracle.upgrade.commons.dbinspector.checks.mv_refresh;
import oracle.upgrade.commons.dbinspector.checks.network_acl_priv;
import oracle.upgrade.commons.dbinspector.checks.new_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.olap_page_pool_size;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.ols_sys_move;
import oracle.upgrade.commons.dbinspector.checks.ols_version;
import oracle.upgrade.commons.dbinspector.checks.open_cursors;
import oracle.upgrade.commons.dbinspector.checks.oracle_reserved_users;
import oracle.upgrade.commons.dbinspector.checks.ordim_desupport;
import oracle.upgrade.commons.dbinspector.checks.overlap_network_acl;
import oracle.upgrade.commons.dbinspector.checks.pa_profile;
import oracle.upgrade.commons.dbinspector.checks.parameter_deprecated;
import oracle.upgrade.commons.dbinspector.checks.parameter_min_val;
import oracle.upgrade.commons.dbinspector.checks.parameter_new_name_val;
import oracle.upgrade.commons.dbinspector.checks.parameter_obsolete;
import oracle.upgrade.commons.dbinspector.checks.parameter_rename;
import oracle.upgrade.commons.dbinspector.checks.pending_dst_session;
import oracle.upgrade.commons.dbinspector.checks.pga_aggregate_limit;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_fixed_objects;
import oracle.upgrade.commons.dbinspector.checks.post_jvm_mitigat_patch;
import oracle.upgrade.commons.dbinspector.checks.pre_fixed_objects;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.dbinspector.checks.repcat_setup;
import oracle.upgrade.commons.dbinspector.checks.rlp_param;
import oracle.upgrade.commons.dbinspector.checks.rman_recovery_version;
import oracle.upgrade.commons.dbinspector.checks.rollback_segments;
import oracle.upgrade.commons.dbinspector.checks.standard_edition;
import oracle.upgrade.commons.dbinspector.checks.streams_setup;
import oracle.upgrade.commons.dbinspector.checks.sync_standby_db;
import oracle.upgrade.commons.dbinspector.checks.sys_default_tablespace;
import oracle.upgrade.commons.dbinspector.checks.tablespaces;
import oracle.upgrade.commons.dbinspector.checks.tablespaces_info;
import oracle.upgrade.commons.dbinspector.checks.tde_in_use;
import oracle.upgrade.commons.dbinspector.checks.tempts_notempfile;
import oracle.upgrade.commons.dbinspector.checks.trgowner_no_admndbtrg;
import oracle.upgrade.commons.dbinspector.checks.ts_forupg_status;
import oracle.upgrade.commons.dbinspector.checks.two_pc_txn_exist;
import oracle.upgrade.commons.dbinspector.checks.underscore_events;
import oracle.upgrade.commons.dbinspector.checks.uniaud_records_in_file;
import oracle.upgrade.commons.dbinspector.checks.uniaud_tab;
import oracle.upgrade.commons.dbinspector.checks.upg_by_std_upgrd;
import oracle.upgrade.commons.dbinspector.checks.utlrp_run_serial;
import oracle.upgrade.commons.dbinspector.checks.xbrl_version;
import oracle.upgrade.commons.dbinspector.checks.xdb_resource_type;
import oracle.upgrade.commons.dbinspector.checks.xmlconcat_exists;

/**
 * Class that keeps the proper list of checks which the checksengine has to run.
 *
 */
public class CheckList
{
  /**
   * Shared by every check built in initChecksList; the same instance goes to all of them, not one
   * per check.
   */
  private ChecksEngine engine;
  /**
   * Declared as HashSet, but the object is a LinkedHashSet, so iteration follows the order of the
   * add calls rather than hash order. A repeated add of an element the set already treats as equal
   * is ignored. Whether two checks count as equal depends on Check's equals and hashCode, which
   * this class does not define.
   */
  private HashSet<Check> myChecks = new LinkedHashSet<Check>();

  /**
   * The engine must be assigned before initChecksList runs, because every check constructor reads
   * this.engine. If the two statements were swapped, each check would be built with null.
   */
  public CheckList(ChecksEngine engine)
  {
    this.engine = engine;
    initChecksList();
  }


  /**
   * Runs once, from the constructor, and adds one check per line. Each line's position fixes that
   * check's place in the iteration order of getChecks, so moving a line changes the order callers
   * receive the checks in.
   */
  private void initChecksList()
  {
    // Every check is created here with the same engine reference. After this method returns, the
    // set holds as many elements as there are distinct adds.
    myChecks.add(new amd_exists(engine));
    myChecks.add(new audit_records(engine));
    myChecks.add(new audtab_enc_ts(engine));
    myChecks.add(new awr_dbids_present(engine));
    myChecks.add(new case_insensitive_auth(engine));
    myChecks.add(new compatible_not_set(engine));
    myChecks.add(new compatible_parameter(engine));
    myChecks.add(new conc_res_mgr(engine));
    myChecks.add(new cycle_number(engine));
    myChecks.add(new data_mining_object(engine));
    // This entry sits out of alphabetical order between data_mining_object and
    // dbms_stats_method_opt. Its place in iteration order comes from this position, not from its
    // name.
    myChecks.add(new flash_recovery_area_setup(engine));
    myChecks.add(new dbms_stats_method_opt(engine));
    myChecks.add(new default_resource_limit(engine));
    myChecks.add(new depend_usr_tables(engine));
    myChecks.add(new dictionary_stats(engine));
    myChecks.add(new dv_simulation(engine));
    myChecks.add(new em_present(engine));
    myChecks.add(new enabled_indexes_tbl(engine));
    myChecks.add(new exclusive_mode_auth(engine));
    myChecks.add(new exf_rul_exists(engine));
    myChecks.add(new files_backup_mode(engine));
    myChecks.add(new files_need_recovery(engine));
    myChecks.add(new hidden_params(engine));
    myChecks.add(new invalid_laf(engine));
    myChecks.add(new invalid_objects_exist(engine));
    myChecks.add(new invalid_sys_tabledata(engine));
    myChecks.add(new invalid_usr_tabledata(engine));
    myChecks.add(new javavm_status(engine));
    myChecks.add(new jvm_mitigation_patch(engine));
    // This entry and the next are also out of alphabetical order. The sequence is kept exactly as
    // written, since the LinkedHashSet reproduces it.
    myChecks.add(new oracle_reserved_users(engine));
    myChecks.add(new trgowner_no_admndbtrg(engine));
    myChecks.add(new mv_refresh(engine));
    myChecks.add(new network_acl_priv(engine));
    myChecks.add(new ols_sys_move(engine));
    myChecks.add(new overlap_network_acl(engine));
    myChecks.add(new pending_dst_session(engine));
    myChecks.add(new post_dictionary(engine));
    myChecks.add(new post_fixed_objects(engine));
    myChecks.add(new post_jvm_mitigat_patch(engine));
    myChecks.add(new pre_fixed_objects(engine));
    myChecks.add(new purge_recyclebin(engine));
    myChecks.add(new rlp_param(engine));
    myChecks.add(new sync_standby_db(engine));
    myChecks.add(new sys_default_tablespace(engine));
    myChecks.add(new two_pc_txn_exist(engine));
    myChecks.add(new underscore_events(engine));
    myChecks.add(new uniaud_tab(engine));
    myChecks.add(new xbrl_version(engine));
    myChecks.add(new xdb_resource_type(engine));
    // From this entry on, the adds no longer follow alphabetical order at all. Appending a new
    // check at the end puts it last in iteration order.
    myChecks.add(new repcat_setup(engine));
    myChecks.add(new new_time_zones_exist(engine));
    myChecks.add(new old_time_zones_exist(engine));
    myChecks.add(new ols_version(engine));
    myChecks.add(new parameter_deprecated(engine));
    myChecks.add(new parameter_min_val(engine));
    myChecks.add(new parameter_new_name_val(engine));
    myChecks.add(new parameter_obsolete(engine));
    myChecks.add(new parameter_rename(engine));
    myChecks.add(new min_archive_dest_size(engine));
    myChecks.add(new min_recovery_area_size(engine));
    myChecks.add(new pa_profile(engine));
    myChecks.add(new tempts_notempfile(engine));
    myChecks.add(new upg_by_std_upgrd(engine));
    myChecks.add(new rollback_segments(engine));
    myChecks.add(new tablespaces(engine));
    myChecks.add(new mandatory_upgrade_changes(engine));
    myChecks.add(new archive_mode_on(engine));
    myChecks.add(new apex_manual_upgrade(engine));
    myChecks.add(new pga_aggregate_limit(engine));
    myChecks.add(new ts_forupg_status(engine));
    myChecks.add(new streams_setup(engine));
    myChecks.add(new rman_recovery_version(engine));
    myChecks.add(new olap_page_pool_size(engine));
    myChecks.add(new tablespaces_info(engine));
    myChecks.add(new standard_edition(engine));
    myChecks.add(new appl_principal(engine));
    myChecks.add(new dir_symlinks(engine));
    myChecks.add(new eds_exists(engine));
    myChecks.add(new tde_in_use(engine));
    myChecks.add(new apex_patch(engine));
    myChecks.add(new apex_upgrade_msg(engine));
    myChecks.add(new open_cursors(engine));
    myChecks.add(new db_block_size(engine));
    myChecks.add(new apex_version_5(engine));
    myChecks.add(new ordim_desupport(engine));
    myChecks.add(new xmlconcat_exists(engine));
    myChecks.add(new uniaud_records_in_file(engine));
    myChecks.add(new job_table_integrity(engine));
    myChecks.add(new fixed_tables_dependency(engine));
    myChecks.add(new utlrp_run_serial(engine));
    myChecks.add(new javavm_jit_memory(engine));
    // Last add of the list. Any check constructed after this point is not part of the set unless a
    // caller adds it through the set returned by getChecks.
    myChecks.add(new desupport_rac_on_se(engine));
  }


  /**
   * Returns the internal set itself, not a copy, so a caller that adds or removes elements changes
   * what this CheckList holds. Iteration follows the add order of initChecksList.
   */
  public Set<Check> getChecks()
  {
    return myChecks;
  }
}
