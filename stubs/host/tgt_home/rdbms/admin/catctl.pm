# Stand-in for the database's upgrade driver module (rdbms/admin/catctl.pm): only the summary
# report entry point the program's generated report script uses.
package catctl;
use strict;
use Exporter 'import';
our @EXPORT_OK = qw(catctlInsertSummaryRpt);
sub catctlInsertSummaryRpt {
    my ($log, $rpt, $tag, $cdb, $label, $secs, $disp) = @_;
    open(my $fh, '>>', $rpt) or return 0;
    print $fh ($disp // ''), " ", ($secs // 0), "\n";
    1;
}
1;
